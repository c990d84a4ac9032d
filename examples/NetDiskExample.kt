/*
 * Decodes a netdisk reply: NetDiskExample quota|list|rapid FILE.json
 */
package examples

import kotlinx.serialization.json.Json
import xyz.pelmeno.baidu.disk.NetDiskMetaList
import xyz.pelmeno.baidu.disk.NetDiskQuotaInfo
import xyz.pelmeno.baidu.disk.NetDiskRapidInfo
import java.io.File

fun main(args: Array<String>) {
    // ignoreUnknownKeys lets reply fields that the data classes lack pass without error.
    val json = Json { ignoreUnknownKeys = true }
    // Read before args[0] is checked, so an unknown reply type still needs a readable file.
    val text = File(args[1]).readText()
    println(when (args[0]) {
        "quota" -> json.decodeFromString<NetDiskQuotaInfo>(text)
        "list" -> json.decodeFromString<NetDiskMetaList>(text)
        "rapid" -> json.decodeFromString<NetDiskRapidInfo>(text)
        else -> "unknown reply ${args[0]}"
    })
}
