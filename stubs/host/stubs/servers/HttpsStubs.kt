// Stand-in for the remote hosts api.production.example and api.mainnet-beta.solana.com (servers
// outside the app): one JDK HttpsServer on 127.0.0.1:443 that hands each request to ProductionServer
// or SolanaRpcServer by its Host header. Its key store is the PKCS12 file named by the system property
// stubs.tls (password changeit); the JVM finds it through jdk.net.hosts.file and trusts it through
// javax.net.ssl.trustStore, so the app's URLs stay as written. Under Robolectric the TLS is
// Conscrypt's, the first provider there (the JDK's own fails in that sandbox).
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object HttpsStubs {
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        // One port per JVM: a copy of this class in another Robolectric sandbox takes over the server
        // an earlier copy started.
        (System.getProperties()["stubs.https"] as HttpsServer?)?.let {
            it.removeContext("/"); it.createContext("/") { exchange -> exchange.use(::answer) }; server = it; return
        }
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stubs.tls")).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use(::answer) }
            start()
        }.also { System.getProperties()["stubs.https"] = it }
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "api.production.example" -> ProductionServer.answer(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            "api.mainnet-beta.solana.com" -> 200 to SolanaRpcServer.answer(body)
            else -> 421 to JSONObject().put("code", "UNKNOWN_HOST")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
