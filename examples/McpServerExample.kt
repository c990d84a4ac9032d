/*
 * A stdio MCP server whose tools call an HTTP API: McpServerExample BASE_URL
 * getUser (GET with a path and a query parameter), createUser (POST with a body) and getReport
 * (an API key in the X-Api-Key header, read from that environment variable or system property).
 */
package examples

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.ralraro.mcp.server.model.ApiKeyLocation
import io.ralraro.mcp.server.model.ApiKeySecurityScheme
import io.ralraro.mcp.server.model.ApiOperation
import io.ralraro.mcp.server.model.Endpoint
import io.ralraro.mcp.server.model.Parameter
import io.ralraro.mcp.server.tools.ApiToolHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Builds a JSON schema object whose listed properties are all strings and none is required:
 * objectOf("id") gives {"type":"object","properties":{"id":{"type":"string"}}}.
 */
private fun objectOf(vararg names: String) = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") { names.forEach { putJsonObject(it) { put("type", "string") } } }
}

/**
 * Maps each argument group, such as pathParams or requestBody, to its schema; with no entries it
 * gives an empty object, so the tool takes no arguments.
 */
private fun inputSchema(vararg entries: Pair<String, JsonObject>) = JsonObject(entries.toMap())

/**
 * Each operation holds the spec id, the endpoint, the tool's input schema and the argument groups
 * the tool requires; the handler tests show the spec id reaching the API in the X-Ralraro-Spec-Id
 * header.
 */
private val operations = listOf(
    ApiOperation(
        "example_openapi.yaml",
        Endpoint(
            url = "/users/{id}", method = "GET", operationId = "getUser", summary = "Get a user by id",
            queryParams = listOf(Parameter("fields", description = "Fields to return", schema = "string")),
            pathParams = listOf(Parameter("id", description = "User id", schema = "string", required = true)),
            headers = emptyList(),
        ),
        inputSchema("pathParams" to objectOf("id"), "queryParams" to objectOf("fields")),
        listOf("pathParams"),
    ),
    ApiOperation(
        "example_openapi.yaml",
        Endpoint(
            url = "/users", method = "POST", operationId = "createUser", summary = "Create a user",
            requestSchemaJson = objectOf("name"), headers = emptyList(),
        ),
        inputSchema("requestBody" to objectOf("name")),
        listOf("requestBody"),
    ),
    ApiOperation(
        "example_openapi.yaml",
        Endpoint(
            url = "/reports", method = "GET", operationId = "getReport", summary = "Get the report",
            headers = emptyList(), securitySchemes = listOf(ApiKeySecurityScheme("X-Api-Key", ApiKeyLocation.HEADER)),
        ),
        inputSchema(),
        emptyList(),
    ),
)

fun main(args: Array<String>) = runBlocking {
    // One handler serves every tool, with args[0] as the base URL and a single CIO client.
    val handler = ApiToolHandler(args[0], HttpClient(CIO))
    // listChanged is false because every tool is added once, before connecting.
    val server = Server(
        Implementation("api-tools", "1.0"),
        ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
    )
    operations.forEach {
        // The tool takes the operationId as its name and the summary as its description; for
        // getUser the pathParams group is required.
        server.addTool(
            it.endpoint.operationId, it.endpoint.summary, Tool.Input(it.inputSchema, it.requiredProperties),
            handler = handler.createToolCallHandler(it.specId, it.endpoint),
        )
    }
    // Completed by onClose, which is registered before connect so that a close is not missed;
    // joining it keeps main running until the server closes.
    val closed = Job()
    server.onClose { closed.complete() }
    // Standard input and output carry the protocol messages, so anything else printed to
    // System.out would corrupt the stream.
    server.connect(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
    closed.join()
}
