/*
 * Moves values across the native boundary through RustBuffers: lower writes a Kotlin value into a
 * newly allocated buffer, and lift reads one back through the buffer's ByteBuffer view. The commit
 * bundle reader reuses the byte array reader, which advances the shared position, so the fields
 * are read one after another.
 */
package com.dorrotra.crypto.uniffi

import java.nio.ByteBuffer

/**
 * Values cross the boundary in RustBuffers: lengths and variant indexes as big-endian Ints, an
 * optional value behind a 0/1 byte, a top-level String as its UTF-8 bytes.
 */
internal object FfiConverterString {
    fun lower(value: String): RustBuffer.ByValue {
        // No length prefix here: the buffer is exactly the UTF-8 byte count, so "hé" takes 3
        // bytes.
        val bytes = value.toByteArray(Charsets.UTF_8)
        return RustBuffer.alloc(bytes.size).also { it.asByteBuffer().put(bytes) }
    }
}

internal object FfiConverterByteArray {
    fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }

    fun lift(rbuf: RustBuffer.ByValue): ByteArray = read(rbuf.asByteBuffer())
}

internal object FfiConverterTypeCommitBundle {
    private fun readOptional(buf: ByteBuffer): ByteArray? =
        if (buf.get() == 0.toByte()) null else FfiConverterByteArray.read(buf)

    fun lift(rbuf: RustBuffer.ByValue): CommitBundle {
        val buf = rbuf.asByteBuffer()
        return CommitBundle(FfiConverterByteArray.read(buf), readOptional(buf), readOptional(buf))
    }
}

internal object FfiConverterTypeMlsTransportResponse {
    fun lower(value: MlsTransportResponse): RustBuffer.ByValue = when (value) {
        is MlsTransportResponse.Success -> RustBuffer.alloc(4).also { it.asByteBuffer().putInt(1) }
        is MlsTransportResponse.Abort -> {
            val reason = value.reason.toByteArray(Charsets.UTF_8)
            // Abort("no") takes 4 bytes of variant index, 4 of length and 2 of reason: 10 in all.
            RustBuffer.alloc(8 + reason.size).also { it.asByteBuffer().putInt(2).putInt(reason.size).put(reason) }
        }
    }
}

internal object FfiConverterTypeMlsTransport {
    val handleMap = UniffiHandleMap<MlsTransport>()
}
