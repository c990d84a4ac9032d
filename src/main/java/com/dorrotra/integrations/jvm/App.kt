/*
 * Holds one row of the app table, with its creation date as text.
 */
package com.dorrotra.integrations.jvm

data class App (
  val key: String,
  val value_: String,
  val creation_date: String
)
