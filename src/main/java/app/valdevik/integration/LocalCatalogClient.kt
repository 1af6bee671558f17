/*
 * Fetches a catalog status from a loopback HTTP server on the IO dispatcher and accepts it only if
 * every check passes. The body is capped in size, parsed as JSON, and must report all three live
 * flags as false, the expected source marker, available simulation and an empty campaign list. Any
 * failure along the way becomes null instead of an exception.
 */
package app.valdevik.integration

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LocalCatalogClient(private val baseUrl: String = "http://127.0.0.1:8787") {
    /**
     * `runCatching` turns every throw into null, including a malformed URL, an IO error, a non-200
     * status, an oversized body, bad JSON or a failed `require`.
     */
    suspend fun fetch(): LocalCatalogStatus? = withContext(Dispatchers.IO) {
        runCatching {
            val base = URL(baseUrl)
            // Only a bare plain-HTTP loopback origin is accepted.
            require(
                base.protocol == "http" &&
                    base.host == "127.0.0.1" &&
                    base.userInfo == null &&
                    base.path.isEmpty() &&
                    base.query == null &&
                    base.ref == null,
            )
            // The path is appended to the raw `baseUrl`. Because the check above demands an empty
            // path, this always targets exactly `/v1/catalog`.
            val connection = URL("${baseUrl}/v1/catalog").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                // With redirects off, a 3xx response fails the `HTTP_OK` check below instead of
                // being followed.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                val bytes = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // The limit is checked before each write. For example, 16,000 bytes
                        // already held plus a 4,096-byte read exceeds 16,384 and fails.
                        require(bytes.size() + read <= 16_384)
                        bytes.write(buffer, 0, read)
                    }
                }
                val status = JSONObject(bytes.toString("UTF-8"))
                // A missing key makes `get` throw. A string value such as "false" does not equal
                // the Boolean and also fails.
                require(
                    status["liveExecutionEnabled"] == false &&
                        status["livePaymentEnabled"] == false &&
                        status["proxyClaimEnabled"] == false,
                )
                require(
                    status.getString("source") == "NO_VERIFIED_ACTIVITY" &&
                        status["simulationAvailable"] == true,
                )
                require(status.getJSONArray("campaigns").length() == 0)
                // The count is always zero, because `campaigns` was required to be empty.
                LocalCatalogStatus(0)
            } finally {
                // Runs even when a `require` throws, so the connection is released on every path.
                connection.disconnect()
            }
        }.getOrNull()
    }
}
