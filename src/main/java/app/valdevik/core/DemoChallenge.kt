package app.valdevik.core

import java.util.UUID

/**
 * The local demo server's sign-in text. Exact format, lines joined by "\n", no trailing newline:
 *
 *     127.0.0.1:8787 local demo sign-in
 *     Address: <address>
 *     Challenge ID: <id>
 *     Simulation only: no transactions, payments or live activity.
 *
 * id is a lowercase canonical UUID, address the Base58 form of a 32-byte key.
 */
object DemoChallenge {
    fun message(id: String, address: String): String =
        "127.0.0.1:8787 local demo sign-in\nAddress: $address\nChallenge ID: $id\n" +
            "Simulation only: no transactions, payments or live activity."

    fun valid(id: String, address: String, message: String): Boolean = runCatching {
        val key = Base58.decode(address)
        UUID.fromString(id).toString() == id &&
            key != null && key.size == 32 && Base58.encode(key) == address &&
            message == message(id, address)
    }.getOrDefault(false)
}
