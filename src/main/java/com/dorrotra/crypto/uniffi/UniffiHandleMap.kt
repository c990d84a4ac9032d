/*
 * Lets native code refer to Kotlin objects by Long handle: insert stores an object under the next
 * counter value, and get and remove throw IllegalStateException for a handle not in the map. Two
 * shared maps hold foreign-future jobs and the continuations waiting on poll results.
 */
package com.dorrotra.crypto.uniffi

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin objects handed to the native side as numeric handles.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return handle
    }

    fun get(handle: Long): T = map[handle] ?: throw IllegalStateException("UniffiHandleMap.get: invalid handle $handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw IllegalStateException("UniffiHandleMap.remove: invalid handle $handle")
}

internal val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()
