/*
 * Defines an Exception subclass whose only data is the message passed in.
 */
package io.ralraro.mcp.server.model

class ModelException(message: String): Exception(message)
