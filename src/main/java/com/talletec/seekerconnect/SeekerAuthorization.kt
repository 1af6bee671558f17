package com.talletec.seekerconnect

/**
 * Result of an `authorize`/`reauthorize` call.
 */
public data class SeekerAuthorization(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String? = null,
    val signInResult: SeekerSignInResult? = null,
)
