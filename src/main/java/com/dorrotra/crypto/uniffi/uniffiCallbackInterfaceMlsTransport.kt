/*
 * Bridges a Kotlin MlsTransport implementation to Rust callers through a callback vtable. Each
 * method resolves the Rust-held handle to a Kotlin object, lifts the buffer argument, and runs the
 * suspend call in a GlobalScope coroutine. The result or exception goes back through the supplied
 * completion callback together with uniffiCallbackData. The coroutine job is stored in
 * uniffiForeignFutureHandleMap, and its handle is written to uniffiOutReturn. register must run
 * before Rust can reach these methods, and uniffiFree drops the object's handle-map entry.
 */
package com.dorrotra.crypto.uniffi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceMlsTransport {
    internal object sendCommitBundle : UniffiCallbackInterfaceMlsTransportMethod0 {
        override fun callback(
            uniffiHandle: Long,
            commitBundle: RustBuffer.ByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
            uniffiCallbackData: Long,
            uniffiOutReturn: UniffiForeignFuture,
        ) {
            // Resolves the Rust-held handle back to the Kotlin transport object stored in
            // handleMap.
            val uniffiObj = FfiConverterTypeMlsTransport.handleMap.get(uniffiHandle)
            // The call is only wrapped as a suspend lambda here, so it starts inside the coroutine
            // launched below.
            val makeCall = suspend { uniffiObj.sendCommitBundle(FfiConverterTypeCommitBundle.lift(commitBundle)) }

            // A default UniffiRustCallStatus signals success alongside the lowered response.
            val uniffiHandleSuccess = { returnValue: MlsTransportResponse ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultRustBuffer.UniffiByValue(
                        FfiConverterTypeMlsTransportResponse.lower(returnValue),
                        UniffiRustCallStatus.ByValue(),
                    ),
                )
            }

            // On failure the result buffer is empty, and only callStatus carries the error.
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultRustBuffer.UniffiByValue(
                        RustBuffer.ByValue(),
                        callStatus,
                    ),
                )
            }

            // The callback returns at once, and Rust learns the outcome only through
            // uniffiFutureCallback.
            val job = GlobalScope.launch {
                try {
                    uniffiHandleSuccess(makeCall())
                } catch (e: Exception) {
                    // Any Exception, whatever its type, is reported as
                    // UNIFFI_CALL_UNEXPECTED_ERROR, with its toString text as the message.
                    uniffiHandleError(
                        UniffiRustCallStatus.create(
                            UNIFFI_CALL_UNEXPECTED_ERROR,
                            FfiConverterString.lower(e.toString()),
                        ),
                    )
                }
            }

            // Assign the job to the `UniffiForeignFuture` pointer passed to us by the caller:
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(job)
            // The future handed to Rust pairs the job's handle with uniffiForeignFutureFreeImpl.
            uniffiOutReturn.uniffiSetValue(UniffiForeignFuture(handle = uniffiForeignFuture, free = uniffiForeignFutureFreeImpl))
        }
    }

    /**
     * Same flow as sendCommitBundle, except the argument is lifted as a raw ByteArray.
     */
    internal object sendMessage : UniffiCallbackInterfaceMlsTransportMethod1 {
        override fun callback(
            uniffiHandle: Long,
            mlsMessage: RustBuffer.ByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
            uniffiCallbackData: Long,
            uniffiOutReturn: UniffiForeignFuture,
        ) {
            val uniffiObj = FfiConverterTypeMlsTransport.handleMap.get(uniffiHandle)
            val makeCall = suspend { uniffiObj.sendMessage(FfiConverterByteArray.lift(mlsMessage)) }

            val uniffiHandleSuccess = { returnValue: MlsTransportResponse ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultRustBuffer.UniffiByValue(
                        FfiConverterTypeMlsTransportResponse.lower(returnValue),
                        UniffiRustCallStatus.ByValue(),
                    ),
                )
            }

            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultRustBuffer.UniffiByValue(
                        RustBuffer.ByValue(),
                        callStatus,
                    ),
                )
            }

            val job = GlobalScope.launch {
                try {
                    uniffiHandleSuccess(makeCall())
                } catch (e: Exception) {
                    uniffiHandleError(
                        UniffiRustCallStatus.create(
                            UNIFFI_CALL_UNEXPECTED_ERROR,
                            FfiConverterString.lower(e.toString()),
                        ),
                    )
                }
            }

            // Assign the job to the `UniffiForeignFuture` pointer passed to us by the caller:
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(job)
            uniffiOutReturn.uniffiSetValue(UniffiForeignFuture(handle = uniffiForeignFuture, free = uniffiForeignFutureFreeImpl))
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // After removal, this handle no longer resolves in handleMap for later calls.
            FfiConverterTypeMlsTransport.handleMap.remove(handle)
        }
    }

    /**
     * The arguments are positional, so their order must match the vtable's method order.
     */
    internal var vtable = UniffiVTableCallbackInterfaceMlsTransport.UniffiByValue(
        sendCommitBundle,
        sendMessage,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Until this runs, Rust has no route to these callbacks.
        lib.uniffi_core_crypto_ffi_fn_init_callback_vtable_mlstransport(vtable)
    }
}
