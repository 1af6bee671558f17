/*
 * Declares the suspend operations a connected wallet offers: authorization, capability queries,
 * and signing or sending transactions and messages.
 */
package com.talletec.seekerconnect

public interface SeekerWallet {
  public suspend fun authorize(
    chain: String? = null,
    authToken: String? = null,
    signInPayload: SeekerSignInPayload? = null,
  ): SeekerAuthorization

  public suspend fun deauthorize(authToken: String)

  public suspend fun getCapabilities(): SeekerWalletCapabilities

  public suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray>

  public suspend fun signAndSendTransactions(
    payloads: List<ByteArray>,
    options: SeekerSignAndSendOptions? = null,
  ): List<ByteArray>

  /**
   * Address entries may be null, since the list element type is String?.
   */
  public suspend fun signMessages(addresses: List<String?>, payloads: List<ByteArray>): List<ByteArray>
}
