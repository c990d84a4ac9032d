/*
 * Drives the MLS transport callbacks through lib. A Kotlin transport stored in
 * FfiConverterTypeMlsTransport's handle map is called by lib.sendMessage and lib.sendCommitBundle,
 * and each result is awaited with poll and read with complete. The transport records payloads in
 * received, throws on an empty message and aborts every commit bundle, so the tests can check the
 * success, abort and error paths.
 */
package com.dorrotra.crypto.uniffi

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MlsTransportCallbackTest {
    /**
     * The transport callbacks are registered with lib as it is built, before any test sends
     * through it.
     */
    private val lib = NativeCoreCryptoStandIn().also { uniffiCallbackInterfaceMlsTransport.register(it) }
    private val received = mutableListOf<String>()
    private val handle = FfiConverterTypeMlsTransport.handleMap.insert(object : MlsTransport {
        override suspend fun sendMessage(mlsMessage: ByteArray): MlsTransportResponse {
            check(mlsMessage.isNotEmpty()) { "empty message" }
            received += String(mlsMessage)
            return MlsTransportResponse.Success
        }

        override suspend fun sendCommitBundle(commitBundle: CommitBundle): MlsTransportResponse {
            // A null welcome prints as null and the group info is decoded, giving "commit null
            // info" for the bundle sent below.
            received += "${String(commitBundle.commit)} ${commitBundle.welcome} ${commitBundle.groupInfo?.let(::String)}"
            return MlsTransportResponse.Abort("stale epoch")
        }
    })

    private suspend fun await(call: Long): MlsTransportResponse {
        // Suspends until lib's poll callback resumes the continuation; complete then gives the
        // response or throws RustCallException.
        suspendCancellableCoroutine<Byte> { lib.poll(call, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(it)) }
        return lib.complete(call)
    }

    @Test
    fun callsReachTheTransportAndItsAnswersComeBack() = runBlocking<Unit> {
        assertEquals(MlsTransportResponse.Success, await(lib.sendMessage(handle, "hello".toByteArray())))
        val bundle = CommitBundle("commit".toByteArray(), null, "info".toByteArray())
        assertEquals(MlsTransportResponse.Abort("stale epoch"), await(lib.sendCommitBundle(handle, bundle)))
        assertEquals(listOf("hello", "commit null info"), received)
    }

    @Test
    fun aThrowingTransportGivesAnUnexpectedErrorStatus() = runBlocking<Unit> {
        val error = assertFailsWith<RustCallException> { await(lib.sendMessage(handle, ByteArray(0))) }
        assertEquals(UNIFFI_CALL_UNEXPECTED_ERROR, error.code)
        // The message is the thrown exception's class name and text.
        assertEquals("java.lang.IllegalStateException: empty message", error.message)
    }

    @Test
    fun afterFreeTheHandleFindsNoTransport() {
        lib.free(handle)
        assertFailsWith<IllegalStateException> { lib.sendMessage(handle, "late".toByteArray()) }
    }

    @Test
    fun aContinuationResumesOnceWithThePollResult() = runBlocking<Unit> {
        var data = 0L
        val pollResult = suspendCancellableCoroutine<Byte> {
            data = uniffiContinuationHandleMap.insert(it)
            uniffiRustFutureContinuationCallbackImpl.callback(data, 1)
        }
        assertEquals(1, pollResult)
        // The same data a second time throws, because a continuation handle resumes only once.
        assertFailsWith<IllegalStateException> { uniffiRustFutureContinuationCallbackImpl.callback(data, 0) }
    }
}
