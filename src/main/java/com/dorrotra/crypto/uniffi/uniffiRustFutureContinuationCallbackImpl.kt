/*
 * Resumes the continuation stored under data with Rust's poll result, removing it from
 * uniffiContinuationHandleMap.
 */
package com.dorrotra.crypto.uniffi

import kotlin.coroutines.resume

internal object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    override fun callback(
        data: Long,
        pollResult: Byte, 
    ) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}
