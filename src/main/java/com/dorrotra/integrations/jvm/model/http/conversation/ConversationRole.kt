/*
 * Two roles a conversation member can hold: plain member or admin.
 */
package com.dorrotra.integrations.jvm.model.http.conversation

enum class ConversationRole {
    MEMBER,
    ADMIN
}
