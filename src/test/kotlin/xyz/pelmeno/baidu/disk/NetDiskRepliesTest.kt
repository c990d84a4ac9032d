/*
 * Checks that disk API replies decode from the sample JSON under examples/data, with the right
 * field values. It also checks that request_id is read whether the JSON holds it as a number or a
 * string, and that fields left out take their defaults.
 */
package xyz.pelmeno.baidu.disk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.long
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetDiskRepliesTest {
    /**
     * Without ignoreUnknownKeys, any field in a sample that the reply class lacks would make
     * decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The path is relative to the working directory, so tests must run from the project root.
     */
    private fun sample(name: String) = File("examples/data/$name.json").readText()

    @Test
    fun quotaDecodesWithANumericRequestId() {
        val quota = json.decodeFromString<NetDiskQuotaInfo>(sample("quota"))
        assertEquals(listOf(2205465706496, 686653888910, 2205465706496), listOf(quota.total, quota.used, quota.free))
        // The .long extension parses the primitive's content, so it works on an unquoted number.
        assertEquals(4890482559098510375, quota.requestId.long)
    }

    @Test
    fun listDecodesWithAStringRequestId() {
        val list = json.decodeFromString<NetDiskMetaList>(sample("list"))
        // Destructuring needs at least two entries, with the folder listed first.
        val (folder, file) = list.list
        assertEquals(1 to null, folder.isdir to folder.md5)
        assertEquals(
            listOf<Any?>(668723949013841, "/apps/notes/todo.txt", "todo.txt", 1024L, 0, 1596078960L, 1596078800L, "540aa4bd2ccb9bf0b6f2a1ee8e0e7d35"),
            listOf(file.fsId, file.path, file.serverFilename, file.size, file.isdir, file.serverMtime, file.localCtime, file.md5),
        )
        assertTrue(list.requestId.isString)
        assertEquals("5390547612891562342", list.requestId.content)
    }

    @Test
    fun rapidUploadDecodes() {
        val info = json.decodeFromString<NetDiskRapidInfo>(sample("rapid")).info!!
        assertEquals(
            listOf<Any?>("/apps/notes/todo.txt", 1024L, 1596078900L, 668723949013841, "540aa4bd2ccb9bf0b6f2a1ee8e0e7d35"),
            listOf(info.path, info.size, info.ctime, info.fsId, info.md5),
        )
    }

    @Test
    fun absentFieldsTakeTheirDefaults() {
        // The JSON leaves out expire and free, so they must get their defaults, false and null.
        val quota = json.decodeFromString<NetDiskQuotaInfo>("""{"errno":0,"request_id":1,"total":10,"used":2}""")
        assertFalse(quota.expire)
        assertNull(quota.free)
        assertNull(json.decodeFromString<NetDiskRapidInfo>("""{"errno":0,"request_id":"2"}""").info)
    }
}
