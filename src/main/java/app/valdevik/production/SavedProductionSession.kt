/*
 * Holds saved session tokens and expiry times, with a shape check and a string form that leaves
 * out the tokens.
 */
package app.valdevik.production

internal data class SavedProductionSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val refreshExpiresAt: Long,
) {
    /**
     * Both tokens need exactly 43 URL-safe characters, and access must expire no later than
     * refresh.
     */
    fun valid() = accessToken.matches(Regex("[A-Za-z0-9_-]{43}")) &&
        refreshToken.matches(Regex("[A-Za-z0-9_-]{43}")) &&
        expiresAt <= refreshExpiresAt

    override fun toString() = "SavedProductionSession(credentials=redacted, expiresAt=$expiresAt)"
}
