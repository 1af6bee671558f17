/*
 * Sets session defaults for the chain, the first-connect wallet base URI and the association
 * timeout, and each can be overridden per config.
 */
package com.talletec.seekerconnect

public const val DEFAULT_SEEKER_CHAIN: String = "solana:mainnet"
public const val DEFAULT_FIRST_CONNECT_WALLET_BASE_URI: String = "https://connect.talletec.com"
/**
 * 30_000 ms is 30 seconds.
 */
public const val DEFAULT_ASSOCIATION_TIMEOUT_MS: Long = 30_000L

/** Configuration for a [SeekerConnect] session. */
public data class SeekerConnectConfig(
    val identity: DappIdentity,
    val chain: String = DEFAULT_SEEKER_CHAIN,
    val firstConnectWalletBaseUri: String = DEFAULT_FIRST_CONNECT_WALLET_BASE_URI,
    val associationTimeoutMs: Long = DEFAULT_ASSOCIATION_TIMEOUT_MS,
)
