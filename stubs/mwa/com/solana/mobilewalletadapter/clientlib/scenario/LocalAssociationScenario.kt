// Stand-in for the Mobile Wallet Adapter client library (not served by the registry).
package com.solana.mobilewalletadapter.clientlib.scenario

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.common.protocol.MobileWalletAdapterSession
import com.solana.mobilewalletadapter.common.protocol.SessionProperties
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.solana.mobilewalletadapter.common.util.NotifyingCompletableFuture
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stand-in for the Mobile Wallet Adapter client library (not served by the registry): a loopback
 * server socket the wallet connects to. Its first line is a hello,
 * `{"association": <token>, "protocol_version": "v1"|"legacy"}`; then the client sends JSON-RPC 2.0
 * requests, one JSON object per line, and the wallet answers each on one line.
 */
class LocalAssociationScenario(private val clientTimeoutMs: Int) {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val established = NotifyingCompletableFuture<MobileWalletAdapterClient>()
    private var socket: Socket? = null // guarded by this
    private var closed = false // guarded by this

    val port: Int = server.localPort
    val session: MobileWalletAdapterSession = MobileWalletAdapterSession()

    /** Completes with the client once a wallet presents this session's token, or fails. */
    fun start(): NotifyOnCompleteFuture<MobileWalletAdapterClient> {
        thread(isDaemon = true, name = "mwa-association-$port") {
            try {
                server.soTimeout = clientTimeoutMs
                val s = server.accept()
                val reader = s.getInputStream().bufferedReader()
                val hello = JSONObject(reader.readLine() ?: "{}")
                if (hello.optString("association") != session.associationToken) {
                    s.close()
                    throw ConnectionFailedException("The wallet answered another association")
                }
                session.sessionProperties.protocolVersion =
                    if (hello.optString("protocol_version") == "v1") SessionProperties.ProtocolVersion.V1
                    else SessionProperties.ProtocolVersion.LEGACY
                synchronized(this) {
                    if (closed) s.close() else socket = s
                }
                established.complete(MobileWalletAdapterClient(s, reader))
            } catch (e: Exception) {
                established.completeExceptionally(
                    e as? ConnectionFailedException ?: ConnectionFailedException("No wallet connected", e),
                )
            } finally {
                server.close()
            }
        }
        return established
    }

    /** Ends the session: the wallet sees its connection close. */
    fun close(): NotifyOnCompleteFuture<Unit> {
        synchronized(this) {
            closed = true
            socket?.close()
        }
        server.close()
        established.completeExceptionally(ConnectionFailedException("The association was closed"))
        return NotifyingCompletableFuture<Unit>().apply { complete(Unit) }
    }

    class ConnectionFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
