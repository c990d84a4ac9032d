/*
 * Decodes a JSON reply holding an error code and optional pre-create file info.
 */
package xyz.pelmeno.baidu.disk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * info is null when the key is missing.
 */
@Serializable
public data class NetDiskRapidInfo(
    val errno: Int,
    val info: NetDiskPreCreateFile? = null,
    @SerialName("request_id")
    val requestId: JsonPrimitive
)
