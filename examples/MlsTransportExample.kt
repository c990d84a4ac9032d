/*
 * Has the native side send two MLS messages and one commit bundle through the MlsTransport callbacks:
 * MlsTransportExample FILE MESSAGE1 MESSAGE2 COMMIT [WELCOME]
 * The transport appends each to FILE and answers accepted; a FILE that cannot be written makes it throw.
 */
package examples

import com.dorrotra.crypto.uniffi.CommitBundle
import com.dorrotra.crypto.uniffi.FfiConverterTypeMlsTransport
import com.dorrotra.crypto.uniffi.MlsTransport
import com.dorrotra.crypto.uniffi.MlsTransportResponse
import com.dorrotra.crypto.uniffi.NativeCoreCryptoStandIn
import com.dorrotra.crypto.uniffi.RustCallException
import com.dorrotra.crypto.uniffi.UNIFFI_RUST_FUTURE_POLL_READY
import com.dorrotra.crypto.uniffi.uniffiCallbackInterfaceMlsTransport
import com.dorrotra.crypto.uniffi.uniffiContinuationHandleMap
import com.dorrotra.crypto.uniffi.uniffiRustFutureContinuationCallbackImpl
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

fun main(args: Array<String>) = runBlocking {
    val file = File(args[0])
    val lib = NativeCoreCryptoStandIn()
    // The callbacks are registered with lib first, since lib reaches the Kotlin transport only
    // through them.
    uniffiCallbackInterfaceMlsTransport.register(lib)
    // lib sees the transport only as this Long handle, which stays in the handle map until
    // lib.free at the end.
    val handle = FfiConverterTypeMlsTransport.handleMap.insert(object : MlsTransport {
        override suspend fun sendMessage(mlsMessage: ByteArray) = deliver("message ${String(mlsMessage)}")

        override suspend fun sendCommitBundle(commitBundle: CommitBundle) =
            deliver("commit ${String(commitBundle.commit)} welcome ${commitBundle.welcome?.let { String(it) }}")

        // Every send is answered Success once its line is appended; an appendText failure
        // propagates, and lib reports it as an error status.
        fun deliver(line: String): MlsTransportResponse {
            file.appendText(line + "\n")
            return MlsTransportResponse.Success
        }
    })
    // These are lambdas, so each native call starts only when the loop reaches it, in the order
    // listed; the commit bundle never carries group info.
    val sends = listOf(
        { lib.sendMessage(handle, args[1].toByteArray()) },
        { lib.sendMessage(handle, args[2].toByteArray()) },
        { lib.sendCommitBundle(handle, CommitBundle(args[3].toByteArray(), args.getOrNull(4)?.toByteArray(), null)) },
    )
    for (send in sends) {
        val call = send()
        do {
            // Each poll registers a new continuation handle, since a continuation resumes only
            // once; the loop repeats until the poll result is READY.
            val poll = suspendCancellableCoroutine<Byte> {
                lib.poll(call, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(it))
            }
        } while (poll != UNIFFI_RUST_FUTURE_POLL_READY)
        // complete returns the transport's response, or throws RustCallException carrying the
        // status code and the exception text.
        println(try { lib.complete(call) } catch (e: RustCallException) { "error status ${e.code}: ${e.message}" })
    }
    lib.free(handle)
}
