// Stand-in for the Mobile Wallet Adapter client library (not served by the registry).
package com.solana.mobilewalletadapter.clientlib.protocol

import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.solana.mobilewalletadapter.common.util.NotifyingCompletableFuture
import java.io.BufferedReader
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stand-in for the Mobile Wallet Adapter client library (not served by the registry): JSON-RPC 2.0
 * over the wallet's connection, one JSON object per line. Each call's future completes with the
 * parsed reply, the wallet's error, or an IOException once the connection ends.
 */
open class JsonRpc20Client(private val socket: Socket, reader: BufferedReader) {
    private val writer = socket.getOutputStream().bufferedWriter()
    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, (Result<JSONObject>) -> Unit>()

    @Volatile
    private var ended = false

    init {
        thread(isDaemon = true, name = "mwa-client-${socket.localPort}") {
            try {
                reader.forEachLine { line ->
                    val reply = JSONObject(line)
                    val error = reply.optJSONObject("error")
                    pending.remove(reply.getInt("id"))?.invoke(
                        if (error == null) Result.success(reply.getJSONObject("result"))
                        else Result.failure(JsonRpc20RemoteException(error.getInt("code"), error.getString("message"))),
                    )
                }
            } catch (_: Exception) {
                // A broken connection or reply ends the session like a close.
            }
            ended = true
            socket.close()
            failPending()
        }
    }

    protected fun <T> methodCall(method: String, params: JSONObject, parse: (JSONObject) -> T): NotifyOnCompleteFuture<T> {
        val future = NotifyingCompletableFuture<T>()
        val id = ids.incrementAndGet()
        pending[id] = { reply -> runCatching { parse(reply.getOrThrow()) }.fold(future::complete, future::completeExceptionally) }
        try {
            synchronized(writer) {
                writer.write(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
                writer.newLine()
                writer.flush()
            }
        } catch (_: IOException) {
            failPending()
        }
        // The reader may have ended before this call was registered.
        if (ended) failPending()
        return future
    }

    private fun failPending() {
        pending.keys.forEach { pending.remove(it)?.invoke(Result.failure(IOException("The wallet session ended"))) }
    }

    class JsonRpc20RemoteException(val code: Int, message: String) : Exception(message)
}
