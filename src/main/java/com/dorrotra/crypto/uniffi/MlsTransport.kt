package com.dorrotra.crypto.uniffi

/**
 * Sends MLS messages and commit bundles to the delivery service, which answers with a response.
 */
interface MlsTransport {
    suspend fun sendCommitBundle(commitBundle: CommitBundle): MlsTransportResponse

    suspend fun sendMessage(mlsMessage: ByteArray): MlsTransportResponse
}

/**
 * An MLS commit, with the welcome for added members and the group info, where there are such.
 */
class CommitBundle(
    val commit: ByteArray,
    val welcome: ByteArray?,
    val groupInfo: ByteArray?,
)

/**
 * The delivery service's answer: the message was accepted, or refused with a reason.
 */
sealed class MlsTransportResponse {
    data object Success : MlsTransportResponse()

    data class Abort(val reason: String) : MlsTransportResponse()
}
