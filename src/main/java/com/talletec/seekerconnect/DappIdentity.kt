package com.talletec.seekerconnect

/**
 * dApp identity sent to the wallet during authorization.
 */
public data class DappIdentity(
    val name: String,
    val uri: String,
    val icon: String? = null,
)
