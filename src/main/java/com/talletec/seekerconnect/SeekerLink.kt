/*
 * Checks wallet availability for a config and runs a suspend block against a SeekerWallet,
 * returning its result.
 */
package com.talletec.seekerconnect

public interface SeekerLink<H> {
  public fun walletAvailability(config: SeekerConnectConfig): WalletAvailability

  public suspend fun <T> transact(
    host: H,
    config: SeekerConnectConfig,
    walletUriBase: String?,
    block: suspend SeekerWallet.() -> T,
  ): T
}
