/*
 * Describes a sign-in challenge for a Solana account, checks it against the caller's origin and
 * expected address, and renders the text to be signed. Both public checks share one private
 * validator and differ only in the fixed statement required, so a login challenge fails the
 * deletion check and the reverse. message() lays out the same fields the validator inspects.
 */
package app.valdevik.core

import java.net.URI
import java.time.Instant
import java.util.UUID

data class SiwsLoginChallenge(
    val id: String,
    val domain: String,
    val address: String,
    val statement: String,
    val uri: String,
    val version: String,
    val chainId: String,
    val nonce: String,
    val issuedAt: String,
    val expirationTime: String,
    val notBefore: String
) {
    companion object {
        /**
         * Exact text a login challenge must carry; changing this wording makes challenges built
         * with the old text fail safe().
         */
        const val STATEMENT = "Sign in to Seeker Flow. This does not authorize transactions, spending, reward claims or automated activity."
        const val DELETE_STATEMENT = "Delete my Seeker Flow service account, sessions and stored login challenges. This does not transfer assets or delete blockchain data."
    }

    fun safe(identityOrigin: String, expectedAddress: String, now: Long): Boolean = valid(
        identityOrigin, expectedAddress, now, STATEMENT
    )

    fun safeForDeletion(identityOrigin: String, expectedAddress: String, now: Long): Boolean = valid(
        identityOrigin, expectedAddress, now, DELETE_STATEMENT
    )

    // Accepts only a bare https origin matching this challenge, a 32-byte key, a five-minute window
    // and up to 30 seconds of clock skew; any parse failure counts as invalid.
    private fun valid(identityOrigin: String, expectedAddress: String, now: Long, requiredStatement: String): Boolean = runCatching {
        val origin = URI(identityOrigin)
        val issued = Instant.parse(issuedAt).toEpochMilli()
        val expires = Instant.parse(expirationTime).toEpochMilli()
        // A null decode fails the check, and re-encoding must reproduce the address exactly, so
        // only its canonical Base58 spelling passes.
        val key = Base58.decode(address)
        // Example with now = 0: issuedAt 20 s ahead passes, 31 s ahead fails, and an expiry of
        // exactly now fails because expires must exceed now.
        origin.scheme == "https" &&
            origin.rawUserInfo == null &&
            origin.rawQuery == null &&
            origin.rawFragment == null &&
            origin.rawPath.isEmpty() &&
            origin.rawAuthority == domain &&
            uri == identityOrigin &&
            address == expectedAddress &&
            key != null && key.size == 32 &&
            Base58.encode(key) == address &&
            UUID.fromString(id).toString() == id &&
            statement == requiredStatement &&
            version == "1" &&
            chainId == "solana:mainnet" &&
            nonce.matches(Regex("[0-9a-f]{32}")) &&
            notBefore == issuedAt &&
            expires - issued == 5 * 60_000L &&
            issued <= now + 30_000L &&
            expires > now
    }.getOrDefault(false)

    /**
     * Fields appear in a fixed order, one per line, with blank lines around the statement and the
     * request ID last.
     */
    fun message(): String = buildString {
        append(domain)
        append(" wants you to sign in with your Solana account:\n")
        append(address)
        append("\n\n")
        append(statement)
        append("\n\nURI: ")
        append(uri)
        append("\nVersion: ")
        append(version)
        append("\nChain ID: ")
        append(chainId)
        append("\nNonce: ")
        append(nonce)
        append("\nIssued At: ")
        append(issuedAt)
        append("\nExpiration Time: ")
        append(expirationTime)
        append("\nNot Before: ")
        append(notBefore)
        append("\nRequest ID: ")
        append(id)
    }
}
