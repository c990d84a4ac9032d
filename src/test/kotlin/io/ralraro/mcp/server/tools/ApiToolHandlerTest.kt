/*
 * Runs ApiToolHandler's tool call handler against a Ktor MockEngine that records each request and
 * answers "reply" with a chosen status. The call helper turns JSON arguments into a
 * CallToolRequest, runs the handler for one endpoint, and returns its single text with isError.
 * Credentials come from two maps behind a test CredentialProvider, so no environment variables are
 * needed.
 */
package io.ralraro.mcp.server.tools

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.ralraro.mcp.server.model.ApiKeyLocation
import io.ralraro.mcp.server.model.ApiKeySecurityScheme
import io.ralraro.mcp.server.model.Endpoint
import io.ralraro.mcp.server.model.Parameter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ApiToolHandlerTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val credentials = mutableMapOf<String, String>()
    private val fallbackCredentials = mutableMapOf<String, String>()
    private val provider = object : CredentialProvider {
        override fun findCredential(name: String) = credentials[name]
        override fun findFallbackCredential(name: String) = fallbackCredentials[name]
    }

    /**
     * Every endpoint has the path /items/{id} with path parameter id; only the method and the
     * security schemes vary.
     */
    private fun endpoint(method: String = "GET", vararg schemes: ApiKeySecurityScheme) = Endpoint(
        url = "/items/{id}", method = method, operationId = "op", summary = "An item",
        pathParams = listOf(Parameter("id", description = "Item id", schema = "string")),
        headers = emptyList(), securitySchemes = schemes.toList(),
    )

    /**
     * The defaults fill id with 7; each call gets its own mock client, but all of them record into
     * the same requests list.
     */
    private fun call(
        endpoint: Endpoint,
        arguments: String = """{"pathParams":{"id":"7"}}""",
        spec: String = "shop.yaml",
        status: HttpStatusCode = HttpStatusCode.OK,
        client: HttpClient = HttpClient(MockEngine { requests += it; respond("reply", status) }),
    ): Pair<String, Boolean?> = runBlocking {
        val request = CallToolRequest(name = "op", arguments = Json.parseToJsonElement(arguments).jsonObject)
        val result: CallToolResult = ApiToolHandler("http://api.test", client, provider).createToolCallHandler(spec, endpoint)(request)
        (result.content.single() as TextContent).text!! to result.isError
    }

    @Test
    fun pathAndQueryAreFilledAndEncoded() {
        // The space becomes %20 in the path and the & in a query value becomes %26; ".." is sent
        // as %2E%2E, so it stays a literal segment.
        val arguments = """{"pathParams":{"id":"a b"},"queryParams":{"q":"x&y","n":"1"},"headers":{"X-Trace":"t1"}}"""
        assertEquals("reply" to false, call(endpoint(), arguments))
        call(endpoint(), """{"pathParams":{"id":".."}}""")
        assertEquals(
            listOf("http://api.test/items/a%20b?q=x%26y&n=1", "http://api.test/items/%2E%2E"),
            requests.map { it.url.toString() },
        )
        // The spec id travels in X-Ralraro-Spec-Id, and argument headers are sent as given.
        assertEquals(listOf("shop.yaml", "t1"), listOf(requests[0].headers["X-Ralraro-Spec-Id"], requests[0].headers["X-Trace"]))
    }

    @Test
    fun aMissingPathParameterSendsNothing() {
        // id is not marked required on this endpoint, yet a missing path value still stops the
        // call before any request, with isError false.
        assertEquals("The 'id' parameter is required." to false, call(endpoint(), "{}"))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun eachMethodSendsItsRequest() {
        val arguments = """{"pathParams":{"id":"7"},"requestBody":{"name":"Ann"}}"""
        listOf("GET", "POST", "PUT", "PATCH", "DELETE").forEach { call(endpoint(it), arguments) }
        // Only POST, PUT and PATCH send the body, as application/json; GET and DELETE send an
        // empty body with no content type.
        assertEquals(
            listOf(
                "GET  null", "POST {\"name\":\"Ann\"} application/json", "PUT {\"name\":\"Ann\"} application/json",
                "PATCH {\"name\":\"Ann\"} application/json", "DELETE  null",
            ),
            requests.map { "${it.method.value} ${String(runBlocking { it.body.toByteArray() })} ${it.body.contentType}" },
        )
    }

    @Test
    fun apiKeysComeFromTheProviderAndGoWhereTheSchemeSays() {
        // H is in both maps to show that the provider wins over the fallback; Q is only in the
        // fallback, and C is in neither.
        credentials["H"] = "from-provider"
        fallbackCredentials["H"] = "unused"
        fallbackCredentials["Q"] = "from-fallback"
        val schemes = arrayOf(
            ApiKeySecurityScheme("H", ApiKeyLocation.HEADER),
            ApiKeySecurityScheme("Q", ApiKeyLocation.QUERY),
            ApiKeySecurityScheme("C", ApiKeyLocation.COOKIE),
        )
        call(endpoint("GET", *schemes))
        val request = requests.single()
        assertEquals("from-provider", request.headers["H"])
        assertEquals("from-fallback", request.url.parameters["Q"])
        assertEquals("C=test-api-key", request.headers["Cookie"])

        // With spec shop.yaml a key found nowhere still goes out as test-api-key. With this spec
        // the call instead fails as an error result and sends nothing, so the count stays 1.
        assertEquals(
            "Authentication Error: Environment variable 'C' not configured" to true,
            call(endpoint("GET", *schemes), spec = "ralraro_genie_openapi.yaml"),
        )
        assertEquals(1, requests.size)
    }

    @Test
    fun failuresBecomeErrorResults() {
        // A non-success status gives "HTTP code: body" as an error; HEAD is refused without a
        // request and without isError set.
        assertEquals("HTTP 404: reply" to true, call(endpoint(), status = HttpStatusCode.NotFound))
        assertEquals("HEAD method is not supported" to false, call(endpoint("HEAD")))
        assertEquals(1, requests.size)
        // The reserved .test domain never resolves.
        assertEquals("Error: Unable to connect to API at http://api.test/items/7" to true, call(endpoint(), client = HttpClient(CIO)))
    }
}
