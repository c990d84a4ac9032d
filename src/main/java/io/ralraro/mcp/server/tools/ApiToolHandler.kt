/*
 * Turns an MCP tool call into an HTTP request against one endpoint of an API spec and returns the
 * reply as a tool result. For each endpoint, createToolCallHandler returns a closure. It fills in
 * the path and query from the call arguments and prepares the request for the endpoint's method.
 * It then adds the spec-id header, caller headers and API-key credentials, executes the request,
 * and maps the status or any exception to a CallToolResult. Every step is written to one
 * StringBuilder, which is logged once at the end.
 */
package io.ralraro.mcp.server.tools

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePatch
import io.ktor.client.request.preparePost
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.ralraro.mcp.server.model.ApiKeyLocation
import io.ralraro.mcp.server.model.ApiKeySecurityScheme
import io.ralraro.mcp.server.model.Endpoint
import io.ralraro.mcp.server.model.ModelException
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles MCP tool calls by calling the actual APIs
 */
class ApiToolHandler(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val credentialProvider: CredentialProvider = DefaultCredentialProvider()
) {
    /**
     * Create a tool call handler for an endpoint
     */
    fun createToolCallHandler(specFileName: String, endpoint: Endpoint): suspend (CallToolRequest) -> CallToolResult = handler@{ request ->
        val pathParamValues = request.arguments["pathParams"]?.jsonObject

        // Each declared path parameter replaces every "{name}" occurrence in the template, so
        // "/users/{id}" with id "a b" becomes "/users/a%20b".
        var resolvedPath = endpoint.url
        endpoint.pathParams.forEach {
            // A missing parameter ends the call early with a text result that leaves isError
            // unset, before any request or logging happens.
            val replacementValue = pathParamValues?.get(it.name)?.jsonPrimitive?.content
                ?: return@handler CallToolResult(content = listOf(TextContent(text = "The '${it.name}' parameter is required.")))
            resolvedPath = resolvedPath.replace("{${it.name}}", encodePathSegment(replacementValue))
        }

        // An absent or empty queryParams object gives an empty string. Otherwise keys and values
        // are URL-encoded and joined with "&", so {"q":"x y"} becomes "q=x%20y".
        val queryParams = request.arguments["queryParams"]?.jsonObject?.takeUnless { it.isEmpty() }
            ?.entries?.joinToString("&") {
                "${it.key.encodeURLParameter()}=${it.value.jsonPrimitive.content.encodeURLParameter()}"
            }.orEmpty()

        resolvedPath = if (queryParams.isNotEmpty()) "$resolvedPath?$queryParams" else resolvedPath

        // Every branch below appends to this buffer, so the call produces a single log entry.
        val logs = StringBuilder()
        logs.appendLine("Tool call received: ${request.name}")
        logs.appendLine("Tool arguments: ${request.arguments}")

        // The measured time covers preparing the request, sending it and reading the body.
        val startTime = System.currentTimeMillis()
        val url = baseUrl + resolvedPath
        val response = try {
            when (endpoint.method) {
                "POST" -> {
                    logs.appendLine("API Endpoint Invoked: POST $url")
                    // The builder block runs here, inside the try. A ModelException from
                    // resolveApiKey is therefore caught below as an authentication error.
                    httpClient.preparePost(url) {
                        contentType(ContentType.Application.Json)
                        applyMcpHeaders(request, specFileName)
                        applyEndpointParams(endpoint, specFileName)
                        // The JSON element is serialized with toString and sent as raw JSON text.
                        // Without a requestBody argument, no body is set.
                        request.arguments["requestBody"]?.let { setBody(it.toString()) }
                    }.execute()
                }

                "PUT" -> {
                    logs.appendLine("API Endpoint Invoked: PUT $url")
                    httpClient.preparePut(url) {
                        contentType(ContentType.Application.Json)
                        applyMcpHeaders(request, specFileName)
                        applyEndpointParams(endpoint, specFileName)
                        request.arguments["requestBody"]?.let { setBody(it.toString()) }
                    }.execute()
                }

                "GET" -> {
                    logs.appendLine("API Endpoint Invoked: GET $url")
                    httpClient.prepareGet(url) {
                        applyMcpHeaders(request, specFileName)
                        applyEndpointParams(endpoint, specFileName)
                    }.execute()
                }

                "DELETE" -> {
                    logs.appendLine("API Endpoint Invoked: DELETE $url")
                    httpClient.prepareDelete(url) {
                        applyMcpHeaders(request, specFileName)
                        applyEndpointParams(endpoint, specFileName)
                    }.execute()
                }

                "PATCH" -> {
                    logs.appendLine("API Endpoint Invoked: PATCH $url")
                    httpClient.preparePatch(url) {
                        contentType(ContentType.Application.Json)
                        applyMcpHeaders(request, specFileName)
                        applyEndpointParams(endpoint, specFileName)
                        request.arguments["requestBody"]?.let { setBody(it.toString()) }
                    }.execute()
                }

                else -> {
                    // An unsupported method returns directly from the handler, so nothing is timed
                    // or logged for it.
                    return@handler CallToolResult(
                        content = listOf(TextContent(text = "${endpoint.method} method is not supported")),
                    )
                }
            }.let { response ->
                val responseBody = response.bodyAsText()
                // The body is read before the status is checked, so error replies still carry the
                // server's text.
                val statusCode = response.status
                logs.appendLine("API Response: $responseBody")
                logs.appendLine("API HTTP Status: $statusCode")

                // Non-2xx statuses become error results prefixed with the numeric code, for
                // example "HTTP 404: ..."; success results pass the body through unchanged.
                when (statusCode.isSuccess()) {
                    true -> CallToolResult(content = listOf(TextContent(text = responseBody)))
                    false -> CallToolResult(
                        content = listOf(TextContent(text = "HTTP ${statusCode.value}: $responseBody")),
                        isError = true
                    )
                }
            }
        } catch (e: ModelException) {
            // Each catch block writes its own "Result:" line, which the check after the try uses
            // to avoid logging a second one.
            logs.appendLine("Result: ❌ AUTHENTICATION FAILED: ${e.message}")
            CallToolResult(
                content = listOf(TextContent(text = "Authentication Error: ${e.message}")),
                isError = true
            )
        } catch (_: UnresolvedAddressException) {
            // Raised when the host in baseUrl cannot be resolved; the message includes the full
            // URL that was attempted.
            val message = "Unable to connect to API at $url"
            logs.appendLine("Result: ❌ $message")
            CallToolResult(
                content = listOf(TextContent(text = "Error: $message")),
                isError = true
            )
        } catch (e: Exception) {
            logs.appendLine("Result: ❌ FAILED: ${e.message}")
            CallToolResult(
                content = listOf(TextContent(text = "Error: ${e.message}")),
                isError = true
            )
        }

        val executionTime = System.currentTimeMillis() - startTime
        // A SUCCESS line is added only when isError is false. Error results get a generic FAILED
        // line only if a catch block has not already written a Result line.
        if (response.isError == false) logs.appendLine("Result: ✅ SUCCESS in ${executionTime}ms")
        else if (!logs.contains("Result:")) logs.appendLine("Result: ❌ FAILED in ${executionTime}ms")

        logger.info { logs.toString() }
        response
    }

    private fun encodePathSegment(value: String): String {
        val encoded = value.encodeURLParameter()
        // Encoding leaves "." unchanged, so a value of ".." would otherwise become a relative dot
        // segment; rewriting it gives "%2E%2E", which stays a literal segment.
        return if (encoded == "." || encoded == "..") encoded.replace(".", "%2E") else encoded
    }

    private fun HttpRequestBuilder.applyMcpHeaders(
        request: CallToolRequest,
        specFileName: String
    ) {
        // The spec file name is always sent first. Caller headers are appended after it, so a
        // caller-supplied header of the same name adds a value instead of replacing this one.
        header("X-Ralraro-Spec-Id", specFileName)

        // The headers argument must be a JSON object whose values are primitives; each value's
        // content is sent as the header text.
        val headers = request.arguments["headers"]?.jsonObject ?: emptyMap()
        headers.forEach { (headerName, value) ->
            header(headerName, value.jsonPrimitive.content)
        }
    }

    private fun HttpRequestBuilder.applyEndpointParams(
        endpoint: Endpoint,
        specFileName: String
    ) {
        // Only API-key schemes add anything here; other scheme types fall through the when without
        // effect.
        endpoint.securitySchemes.forEach { scheme ->
            when (scheme) {
                is ApiKeySecurityScheme -> {
                    val key = resolveApiKey(scheme.name, specFileName)
                    when (scheme.location) {
                        ApiKeyLocation.HEADER -> header(scheme.name, key)
                        // The key is added as a query parameter alongside any query string already
                        // built into the URL.
                        ApiKeyLocation.QUERY -> parameter(scheme.name, key)
                        // The cookie is sent as "name=key" in its own Cookie header.
                        ApiKeyLocation.COOKIE -> header(HttpHeaders.Cookie, "${scheme.name}=$key")
                    }
                }
            }
        }
    }

    /**
     * Resolve API key from the credential provider; without one, only the Genie spec fails
     */
    fun resolveApiKey(varName: String, specFileName: String): String {
        // The regular lookup is tried first, and the fallback lookup only when it returns null.
        val tokenFromIde = credentialProvider.findCredential(varName) ?: credentialProvider.findFallbackCredential(varName)
        if (tokenFromIde != null) return tokenFromIde
        // When neither lookup finds a value, only the spec named here throws. Any other spec
        // receives the literal string shown.
        if (specFileName != "ralraro_genie_openapi.yaml") return "test-api-key"
        // The handler catches this ModelException and turns it into an "Authentication Error"
        // result.
        throw ModelException("Environment variable '$varName' not configured")
    }
}
