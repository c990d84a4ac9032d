/*
 * Holds one shared Json configuration that accepts loose or unknown input and adds the event
 * serializers.
 */
package com.dorrotra.integrations.jvm.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus

object KtxSerializer {
    val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
        serializersModule = serializersModule + eventSerializationModule
    }
}
