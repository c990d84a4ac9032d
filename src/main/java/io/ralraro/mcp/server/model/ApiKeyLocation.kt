/*
 * Lists the three places an API key security scheme can be sent.
 */
package io.ralraro.mcp.server.model

enum class ApiKeyLocation {
    HEADER,
    QUERY,
    COOKIE
}
