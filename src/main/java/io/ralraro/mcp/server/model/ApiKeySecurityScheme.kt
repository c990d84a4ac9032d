/*
 * Describes an API key scheme by the key's name, where it travels, and optional text.
 */
package io.ralraro.mcp.server.model

data class ApiKeySecurityScheme(
    val name: String,
    val location: ApiKeyLocation,
    val description: String? = null
) : SecurityScheme()
