/*
 * Serializable holder for a conversation's other members, nested inside ConversationResponse.
 */
package com.dorrotra.integrations.jvm.model.http.conversation

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMembers(
    val others: List<ConversationMemberOther>,
)
