package com.dorrotra.integrations.jvm

/**
 * One row of the team table.
 */
data class Team (
  val id: String,
  val creation_date: String
)
