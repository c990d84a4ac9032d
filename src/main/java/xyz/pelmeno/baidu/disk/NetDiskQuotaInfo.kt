/*
 * Models a disk quota reply decoded from JSON by kotlinx.serialization.
 */
package xyz.pelmeno.baidu.disk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keys expire and free may be absent; requestId keeps the raw JSON primitive, string or number.
 */
@Serializable
public data class NetDiskQuotaInfo(
    val errno: Int,
    val expire: Boolean = false,
    val free: Long? = null,
    @SerialName("request_id")
    val requestId: JsonPrimitive,
    val total: Long,
    val used: Long,
)
