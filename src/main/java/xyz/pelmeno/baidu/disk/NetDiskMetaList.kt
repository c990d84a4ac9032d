/*
 * Deserializes a response holding NetDiskMeta entries and its request_id.
 */
package xyz.pelmeno.baidu.disk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonPrimitive accepts request_id whether it arrives as a JSON number or string.
 */
@Serializable
data class NetDiskMetaList(val list: List<NetDiskMeta>, @SerialName(value = "request_id") val requestId: JsonPrimitive)
