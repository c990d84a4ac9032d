/*
 * Immutable row of conversation_member, with fields in SELECT column order and none nullable.
 */
package com.dorrotra.integrations.jvm

public data class Conversation_member(
  public val user_id: String,
  public val user_domain: String,
  public val conversation_id: String,
  public val conversation_domain: String,
  public val role: String,
  public val creation_date: String,
)
