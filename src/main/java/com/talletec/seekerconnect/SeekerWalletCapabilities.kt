/*
 * Describes wallet limits and features, defaulting to null limits, empty lists and no
 * sign-and-send support.
 */
package com.talletec.seekerconnect

public data class SeekerWalletCapabilities(
  val maxMessagesPerRequest: Int? = null,
  val maxTransactionsPerRequest: Int? = null,
  val supportedTransactionVersions: List<Any> = emptyList(),
  val features: List<String> = emptyList(),
  val supportsSignAndSendTransactions: Boolean = false,
)
