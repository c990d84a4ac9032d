/*
 * Kotlinx-serialization model of a conversation read from HTTP JSON, mapping snake_case keys such
 * as qualified_id and group_id onto Kotlin property names.
 */
package com.dorrotra.integrations.jvm.model.http.conversation

import com.dorrotra.integrations.jvm.model.QualifiedId
import com.dorrotra.integrations.jvm.utils.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * The team key is decoded through UUIDSerializer and may be null, so a conversation without a team
 * still decodes.
 */
@Serializable
data class ConversationResponse(
    @SerialName("qualified_id")
    val id: QualifiedId,
    @SerialName("team")
    @Serializable(UUIDSerializer::class)
    val teamId: UUID?,
    @SerialName("group_id")
    val groupId: String,
    val name: String,
    val epoch: Long,
    val members: ConversationMembers
)
