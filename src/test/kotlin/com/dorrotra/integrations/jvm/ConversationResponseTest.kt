/*
 * Decodes the sample conversation reply with the shared KtxSerializer json; variants come from
 * string replacement on the sample text.
 */
package com.dorrotra.integrations.jvm

import com.dorrotra.integrations.jvm.model.QualifiedId
import com.dorrotra.integrations.jvm.model.http.conversation.ConversationResponse
import com.dorrotra.integrations.jvm.model.http.conversation.ConversationRole
import com.dorrotra.integrations.jvm.utils.KtxSerializer
import kotlinx.serialization.SerializationException
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ConversationResponseTest {
    /**
     * Read relative to the working directory, so the tests must run from the directory that holds
     * examples.
     */
    private val sample = File("examples/data/conversation.json").readText()

    private fun decode(text: String) = KtxSerializer.json.decodeFromString<ConversationResponse>(text)

    @Test
    fun fullReplyDecodes() {
        val reply = decode(sample)
        assertEquals(QualifiedId(UUID.fromString("3f1c2a4e-8b7d-4c1e-9a2f-5d6e7f8a9b0c"), "example.com"), reply.id)
        assertEquals(UUID.fromString("a1b2c3d4-e5f6-4711-8899-aabbccddeeff"), reply.teamId)
        assertEquals("Z3JvdXAtMQ==" to 3L, reply.groupId to reply.epoch)
        assertEquals(
            listOf("example.com" to ConversationRole.ADMIN, "other.org" to ConversationRole.MEMBER),
            reply.members.others.map { it.id.domain to it.role },
        )
    }

    @Test
    fun nullTeamDecodes() {
        // The team id literal becomes null, so teamId must accept null.
        assertNull(decode(sample.replace("\"a1b2c3d4-e5f6-4711-8899-aabbccddeeff\"", "null")).teamId)
    }

    @Test
    fun missingGroupIdAndUnknownRoleFail() {
        // Renaming the key leaves group_id absent, and with no default for it decoding fails.
        assertFailsWith<SerializationException> { decode(sample.replace("\"group_id\"", "\"other\"")) }
        // The role has no default to fall back to, so coerceInputValues cannot replace it.
        assertFailsWith<SerializationException> { decode(sample.replace("\"MEMBER\"", "\"GUEST\"")) }
    }
}
