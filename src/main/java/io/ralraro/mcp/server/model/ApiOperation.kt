/*
 * Pairs an endpoint with its specId, a JSON input schema, and the names of required properties.
 */
package io.ralraro.mcp.server.model

import kotlinx.serialization.json.JsonObject

data class ApiOperation(
    val specId: String,
    val endpoint: Endpoint,
    val inputSchema: JsonObject,
    val requiredProperties: List<String>
)
