/*
 * Looks up the credentials that API key security schemes send. DefaultCredentialProvider reads the
 * environment variable of the given name, and falls back to the Java system property of that name.
 */
package io.ralraro.mcp.server.tools

import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger(ApiToolHandler::class.java.name)

interface CredentialProvider {
    fun findCredential(name: String): String?
    fun findFallbackCredential(name: String): String?
}

class DefaultCredentialProvider : CredentialProvider {
    override fun findCredential(name: String): String? = System.getenv(name)
    override fun findFallbackCredential(name: String): String? = System.getProperty(name)
}
