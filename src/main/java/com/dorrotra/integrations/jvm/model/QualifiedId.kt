package com.dorrotra.integrations.jvm.model

import com.dorrotra.integrations.jvm.utils.UUIDSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * An id together with the domain (backend) that issued it.
 */
@Serializable
data class QualifiedId(
    @Serializable(UUIDSerializer::class)
    val id: UUID,
    val domain: String
)
