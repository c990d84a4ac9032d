/*
 * Holds one conversation row; name and team_id may be null.
 */
package com.dorrotra.integrations.jvm

data class Conversation (
  val id: String,
  val domain: String,
  val name: String?,
  val team_id: String?,
  val mls_group_id: String,
  val creation_date: String
)
