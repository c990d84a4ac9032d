package com.dorrotra.integrations.jvm.model.http.conversation

import com.dorrotra.integrations.jvm.model.QualifiedId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of the conversation other than the caller, with its role.
 */
@Serializable
data class ConversationMemberOther(
    @SerialName("qualified_id")
    val id: QualifiedId,
    @SerialName("conversation_role")
    val role: ConversationRole
)
