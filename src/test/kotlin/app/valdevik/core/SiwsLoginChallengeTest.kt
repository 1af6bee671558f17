/*
 * Checks SiwsLoginChallenge: the sign-in check for STATEMENT, the deletion check for
 * DELETE_STATEMENT, the time window, exact origin matching, and the message text a wallet signs.
 * Each case changes one thing in a challenge that passes one minute after it was issued.
 */
package app.valdevik.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SiwsLoginChallengeTest {
    private val origin = "https://id.example"
    private val address = Base58.encode(ByteArray(32) { 2 })
    private val challenge = SiwsLoginChallenge(
        id = "123e4567-e89b-42d3-a456-426614174000",
        domain = "id.example",
        address = address,
        statement = SiwsLoginChallenge.STATEMENT,
        uri = origin,
        version = "1",
        chainId = "solana:mainnet",
        nonce = "0123456789abcdef0123456789abcdef",
        issuedAt = "2024-01-01T12:00:00Z",
        expirationTime = "2024-01-01T12:05:00Z",
        notBefore = "2024-01-01T12:00:00Z",
    )
    private val now = Instant.parse("2024-01-01T12:01:00Z").toEpochMilli()

    private fun at(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun safeAndSafeForDeletion() {
        // Each statement passes only its own check, so a sign-in challenge fails safeForDeletion
        // and a deletion challenge fails safe.
        assertTrue(challenge.safe(origin, address, now))
        assertFalse(challenge.safeForDeletion(origin, address, now))
        val deletion = challenge.copy(statement = SiwsLoginChallenge.DELETE_STATEMENT)
        assertTrue(deletion.safeForDeletion(origin, address, now))
        assertFalse(deletion.safe(origin, address, now))
        assertFalse(challenge.safe(origin, Base58.encode(ByteArray(32) { 3 }), now))
        // The id is compared as given, so an uppercased copy fails.
        assertFalse(challenge.copy(id = challenge.id.uppercase()).safe(origin, address, now))
        // A four-character nonce fails where the 32-character nonce passes.
        assertFalse(challenge.copy(nonce = "0123").safe(origin, address, now))
        // An expiration six minutes after issue fails even though now is still before it, while
        // the five-minute one passes.
        assertFalse(challenge.copy(expirationTime = "2024-01-01T12:06:00Z").safe(origin, address, now))
    }

    @Test
    fun window() {
        // The window opens 30 seconds before notBefore: 11:59:30 passes and 11:59:29.999 fails. It
        // closes at expirationTime, exclusive: 12:04:59.999 passes and 12:05:00 fails.
        assertTrue(challenge.safe(origin, address, at("2024-01-01T11:59:30Z")))
        assertFalse(challenge.safe(origin, address, at("2024-01-01T11:59:29.999Z")))
        assertTrue(challenge.safe(origin, address, at("2024-01-01T12:04:59.999Z")))
        assertFalse(challenge.safe(origin, address, at("2024-01-01T12:05:00Z")))
    }

    @Test
    fun origin() {
        // A different scheme, a trailing slash, user info, another host or a query each fails,
        // even when the challenge's uri equals the origin passed.
        for (other in listOf("http://id.example", "https://id.example/", "https://u@id.example", "https://other.example", "https://id.example?a")) {
            assertFalse(other, challenge.copy(uri = other).safe(other, address, now))
        }
        // The origin passed must equal the challenge's uri.
        assertFalse(challenge.safe("https://other.example", address, now))
    }

    @Test
    fun messageText() {
        // The expected text is the domain line, the address, a blank line, the statement, a blank
        // line, then the labeled fields with the request id last. Lines are joined by single
        // newlines, with none after the last.
        assertEquals(
            "id.example wants you to sign in with your Solana account:\n$address\n\n${SiwsLoginChallenge.STATEMENT}\n\n" +
                "URI: https://id.example\nVersion: 1\nChain ID: solana:mainnet\nNonce: 0123456789abcdef0123456789abcdef\n" +
                "Issued At: 2024-01-01T12:00:00Z\nExpiration Time: 2024-01-01T12:05:00Z\nNot Before: 2024-01-01T12:00:00Z\n" +
                "Request ID: 123e4567-e89b-42d3-a456-426614174000",
            challenge.message(),
        )
    }
}
