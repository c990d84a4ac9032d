/*
 * Describes a single parameter whose schema is held as a string and whose required flag defaults
 * to false.
 */
package io.ralraro.mcp.server.model

data class Parameter(
    val name: String,
    val example: String? = null,
    val description: String,
    val schema: String,
    val required: Boolean = false
)
