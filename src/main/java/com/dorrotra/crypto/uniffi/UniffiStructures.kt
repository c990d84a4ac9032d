/*
 * Declares the JNA structures and callback interfaces through which Kotlin and the native library
 * call each other. RustBuffer carries bytes, and UniffiRustCallStatus carries a status code with
 * error bytes. The vtable holds the Kotlin callbacks for the two MlsTransport methods and for
 * freeing a transport handle. A transport callback gets the handle, the argument buffer, a
 * completion callback with its data, and an out UniffiForeignFuture to fill.
 */
package com.dorrotra.crypto.uniffi

import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer

/**
 * The JNA types the native library and Kotlin exchange. Field order matters: it must match the
 * native structs.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * A buffer with no data, as alloc makes for size 0, reads as an empty ByteBuffer; otherwise
     * the view lies over the native memory, so writes through it land there.
     */
    internal fun asByteBuffer(): ByteBuffer = data?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)

    internal companion object {
        // The memory stays reachable through data for as long as the buffer is.
        internal fun alloc(size: Int): ByValue = ByValue().apply {
            capacity = size.toLong()
            len = size.toLong()
            // JNA's Memory rejects a size of zero, hence the null data for empty buffers.
            data = if (size > 0) Memory(size.toLong()) else null
        }
    }
}

/**
 * A throwing transport shows up as UNIFFI_CALL_UNEXPECTED_ERROR, as the callback tests assert.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = UNIFFI_CALL_SUCCESS
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): ByValue = ByValue().apply {
            this.code = code
            this.error_buf = errorBuf
        }
    }
}

internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * data is a uniffiContinuationHandleMap handle, and pollResult is the byte the waiting
     * continuation resumes with.
     */
    fun callback(data: Long, pollResult: Byte)
}

internal interface UniffiForeignFutureFree : Callback {
    fun callback(handle: Long)
}

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField var handle: Long = 0,
    @JvmField var free: UniffiForeignFutureFree? = null,
) : Structure() {
    /**
     * Copies both fields into this struct, so that an out-parameter passed in by native code can
     * be filled in place.
     */
    fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }
}

// Rust frees a foreign future it no longer needs; a job still running is cancelled.
internal object uniffiForeignFutureFreeImpl : UniffiForeignFutureFree {
    override fun callback(handle: Long) {
        // remove throws for an unknown handle, so freeing the same future twice throws.
        val job = uniffiForeignFutureHandleMap.remove(handle)
        if (!job.isCompleted) job.cancel()
    }
}

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer(
    @JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultRustBuffer(returnValue, callStatus), Structure.ByValue
}

internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}

internal interface UniffiCallbackInterfaceMlsTransportMethod0 : Callback {
    /**
     * Method0 and Method1 line up with the vtable's first two fields: sendCommitBundle and
     * sendMessage.
     */
    fun callback(
        uniffiHandle: Long,
        commitBundle: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutReturn: UniffiForeignFuture,
    )
}

internal interface UniffiCallbackInterfaceMlsTransportMethod1 : Callback {
    fun callback(
        uniffiHandle: Long,
        mlsMessage: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutReturn: UniffiForeignFuture,
    )
}

/**
 * Field order fixes the slots: swapping sendCommitBundle and sendMessage would route each native
 * call to the other method.
 */
@Structure.FieldOrder("sendCommitBundle", "sendMessage", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceMlsTransport(
    @JvmField var sendCommitBundle: UniffiCallbackInterfaceMlsTransportMethod0? = null,
    @JvmField var sendMessage: UniffiCallbackInterfaceMlsTransportMethod1? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        sendCommitBundle: UniffiCallbackInterfaceMlsTransportMethod0? = null,
        sendMessage: UniffiCallbackInterfaceMlsTransportMethod1? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceMlsTransport(sendCommitBundle, sendMessage, uniffiFree), Structure.ByValue
}

/**
 * The native library's functions, as loaded over JNA.
 */
internal interface UniffiLib : com.sun.jna.Library {
    /**
     * JNA callbacks must stay reachable while native code may call them, so the vtable passed here
     * has to be kept referenced.
     */
    fun uniffi_core_crypto_ffi_fn_init_callback_vtable_mlstransport(vtable: UniffiVTableCallbackInterfaceMlsTransport)
}
