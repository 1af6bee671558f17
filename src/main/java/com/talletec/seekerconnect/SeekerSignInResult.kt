/*
 * Holds a sign-in result whose byte arrays count as equal by their content rather than by
 * reference.
 */
package com.talletec.seekerconnect

/**
 * Holder for the result of a sign in with solana validation.
 */
public class SeekerSignInResult(
  val address: String,
  val publicKey: ByteArray,
  val signedMessage: ByteArray,
  val signature: ByteArray,
) {
  override fun equals(other: Any?): Boolean {
    return when (other) {
      is SeekerSignInResult -> {
        // ByteArray == compares references only, so contentEquals is needed for value equality of
        // the key, message and signature.
        this.address == other.address &&
                this.publicKey.contentEquals(other.publicKey) &&
                this.signedMessage.contentEquals(other.signedMessage) &&
                this.signature.contentEquals(other.signature)
      }

      else -> false
    }
  }

  override fun hashCode(): Int {
    // Only the address is hashed; equal results always share an address, so this agrees with
    // equals.
    return address.hashCode()
  }

  override fun toString(): String {
    return "SeekerSignInResult(address=$address)"
  }
}
