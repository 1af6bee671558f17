package com.talletec.seekerconnect

/**
 * Message structure for Sign In With Solana (SIWS).
 */
public data class SeekerSignInPayload(
  /**
   * The domain that is performing the sign request
   */
  val domain: String? = null,

  /**
   * The address which is signing the message. The wallet may have several.
   */
  val address: String? = null,

  /**
   * An optional statement which the user will be prompted to sign, should not contain '\n' (line-breaks)
   */
  val statement: String? = null,

  /**
   * An RFC 3986 URI referring to the resource that is the subject of the signing (as
   * in the __subject__ of a claim).
   */
  val uri: String? = null,

  /**
   * The current version of the message.
   */
  val version: String? = null,

  /**
   * The CAIP-2 Chain ID of the blockchain that dApp would like the user to sign with.
   */
  val chainId: String? = null,

  /**
   * A custom nonce which the dApp should generate. It is used to ensure the freshness of the signature,
   * prevent replay attacks and ensure user agency when asking them to sign the message.
   */
  val nonce: String? = null,

  /**
   * The issued at time of the signed in message: ISO 8601 datetime string
   */
  val issuedAt: String? = null,

  /**
   * The expiration time of the signed in message: ISO 8601 datetime string
   */
  val expirationTime: String? = null,

  /**
   * The oldest time this signed message can be used to sign a user in: ISO 8601 datetime string
   */
  val notBefore: String? = null,

  /**
   * An optional system-specific identifier that may be used to uniquely refer to the sign-in request.
   */
  val requestId: String? = null,

  /**
   * One or more resources that the user will grant access to by signing this message.
   */
  val resources: List<String>? = null,
)
