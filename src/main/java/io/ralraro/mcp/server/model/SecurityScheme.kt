/*
 * Declares a sealed base type, so its subclasses must share its package and module.
 */
package io.ralraro.mcp.server.model

sealed class SecurityScheme
