/*
 * Serializable result holding an image id and url plus a nullable path; no field has a default, so
 * each must be passed.
 */
package net.mamoe.mirai.api.http.route

import kotlinx.serialization.Serializable
import net.mamoe.mirai.api.http.data.common.DTO

@Serializable
private class UploadImageRetDTO(
    val imageId: String,
    val url: String,
    val path: String?
) : DTO
