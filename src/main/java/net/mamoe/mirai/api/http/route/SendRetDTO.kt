/*
 * Serializable send result; code and msg default to 0 and "success", so only messageId has to be
 * given.
 */
package net.mamoe.mirai.api.http.route

import kotlinx.serialization.Serializable
import net.mamoe.mirai.api.http.data.common.DTO

@Serializable
private class SendRetDTO(
    val code: Int = 0,
    val msg: String = "success",
    val messageId: Int
) : DTO
