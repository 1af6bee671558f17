package com.talletec.seekerconnect

/**
 * Options for signing transactions including min context slot, commitment, and retries.
 */
public data class SeekerSignAndSendOptions(
  val minContextSlot: Int? = null,

  val commitment: String? = null,

  val skipPreflight: Boolean? = null,

  val maxRetries: Int? = null,

  val waitForCommitmentToSendNextTransaction: Boolean? = null,
)
