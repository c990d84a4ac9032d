/*
 * Describes one HTTP operation: its URL, method, operationId, summary, query, path and header
 * parameters, optional request body schema, and security schemes.
 */
package io.ralraro.mcp.server.model

import kotlinx.serialization.json.JsonObject

/**
 * Unlike the other lists, headers has no default, so every construction must pass it, even if only
 * an empty list.
 */
data class Endpoint(
    val url: String,
    val method: String,
    val operationId: String,
    val summary: String,
    val queryParams: List<Parameter> = emptyList(),
    val pathParams: List<Parameter> = emptyList(),
    val requestSchemaJson: JsonObject? = null,
    val headers: List<Parameter>,
    val securitySchemes: List<SecurityScheme> = emptyList()
)
