/*
 * STAND-IN for the native core crypto library (Rust, loaded over JNA), which is not served here.
 * It does the native side's part of the MlsTransport callbacks and no more: it keeps the vtable
 * handed to it, lowers the arguments into RustBuffers, calls the vtable with a transport handle,
 * takes the result from the completion callback, frees the foreign future, and lets a caller await
 * a call through a continuation callback and handle, as polling a Rust future does.
 */
package com.dorrotra.crypto.uniffi

import java.nio.ByteBuffer

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

internal class RustCallException(val code: Byte, message: String) : Exception(message)

internal class NativeCoreCryptoStandIn : UniffiLib {
    private class Call {
        val foreignFuture = UniffiForeignFuture()
        var result: UniffiForeignFutureResultRustBuffer.UniffiByValue? = null
        var continuation: (() -> Unit)? = null
    }

    private lateinit var vtable: UniffiVTableCallbackInterfaceMlsTransport
    private val calls = UniffiHandleMap<Call>()

    private val complete = object : UniffiForeignFutureCompleteRustBuffer {
        override fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue) {
            val call = calls.get(callbackData)
            val wake = synchronized(call) { call.result = result; call.continuation.also { call.continuation = null } }
            wake?.invoke()
        }
    }

    override fun uniffi_core_crypto_ffi_fn_init_callback_vtable_mlstransport(vtable: UniffiVTableCallbackInterfaceMlsTransport) {
        this.vtable = vtable
    }

    /** Starts sendMessage on the transport behind [handle]; returns the call to poll. */
    fun sendMessage(handle: Long, message: ByteArray): Long = start { call, out ->
        vtable.sendMessage!!.callback(handle, lower(message.size + 4) { putBytes(message) }, complete, call, out)
    }

    /** Starts sendCommitBundle on the transport behind [handle]; returns the call to poll. */
    fun sendCommitBundle(handle: Long, bundle: CommitBundle): Long {
        val optionals = listOf(bundle.welcome, bundle.groupInfo)
        val size = 4 + bundle.commit.size + optionals.sumOf { 1 + (it?.size?.plus(4) ?: 0) }
        val buffer = lower(size) {
            putBytes(bundle.commit)
            optionals.forEach { if (it == null) put(0.toByte()) else put(1.toByte()).putBytes(it) }
        }
        return start { call, out -> vtable.sendCommitBundle!!.callback(handle, buffer, complete, call, out) }
    }

    /** Calls [continuation] with [data] once the call is ready, at once if it already is. */
    fun poll(call: Long, continuation: UniffiRustFutureContinuationCallback, data: Long) {
        val pending = calls.get(call)
        val ready = synchronized(pending) {
            if (pending.result == null) pending.continuation = { continuation.callback(data, UNIFFI_RUST_FUTURE_POLL_READY) }
            pending.result != null
        }
        if (ready) continuation.callback(data, UNIFFI_RUST_FUTURE_POLL_READY)
    }

    /** Takes the result of a ready call and frees its foreign future; an error status throws. */
    fun complete(call: Long): MlsTransportResponse {
        val done = calls.remove(call)
        done.foreignFuture.free!!.callback(done.foreignFuture.handle)
        val result = done.result!!
        if (result.callStatus.code != UNIFFI_CALL_SUCCESS) {
            val error = result.callStatus.error_buf.asByteBuffer()
            throw RustCallException(result.callStatus.code, Charsets.UTF_8.decode(error).toString())
        }
        val buf = result.returnValue.asByteBuffer()
        return if (buf.getInt() == 1) MlsTransportResponse.Success
        else MlsTransportResponse.Abort(String(FfiConverterByteArray.read(buf), Charsets.UTF_8))
    }

    /** Tells Kotlin the native side holds the transport no longer. */
    fun free(handle: Long) = vtable.uniffiFree!!.callback(handle)

    private fun start(invoke: (Long, UniffiForeignFuture) -> Unit): Long {
        val call = Call()
        val handle = calls.insert(call)
        invoke(handle, call.foreignFuture)
        return handle
    }

    private fun ByteBuffer.putBytes(bytes: ByteArray): ByteBuffer = putInt(bytes.size).put(bytes)

    private fun lower(size: Int, write: ByteBuffer.() -> Unit): RustBuffer.ByValue =
        RustBuffer.alloc(size).also { it.asByteBuffer().write() }
}
