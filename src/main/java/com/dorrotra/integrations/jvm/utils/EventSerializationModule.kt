/*
 * Lets @Contextual UUID properties use UUIDSerializer's string form.
 */
package com.dorrotra.integrations.jvm.utils

import kotlinx.serialization.modules.SerializersModule
import java.util.UUID

val eventSerializationModule = SerializersModule {
    contextual(UUID::class, UUIDSerializer)
}
