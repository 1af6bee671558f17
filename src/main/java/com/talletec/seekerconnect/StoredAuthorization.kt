package com.talletec.seekerconnect

/** Authorization data persisted so that it can be reused in later sessions. */
data class StoredAuthorization(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String?,
    val chain: String,
    val capabilities: SeekerWalletCapabilities,
)
