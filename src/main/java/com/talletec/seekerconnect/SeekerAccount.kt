/*
 * Holds a wallet account whose equality compares the public key bytes by content.
 */
package com.talletec.seekerconnect

/**
 * Account returned by the wallet on a successful `authorize`/`reauthorize`.
 */
public class SeekerAccount(
    public val address: String,
    public val publicKey: ByteArray,
    public val label: String? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is SeekerAccount && address == other.address &&
            publicKey.contentEquals(other.publicKey) && label == other.label

    /**
     * Hashes only the address, which stays consistent with equals because equal accounts share an
     * address.
     */
    override fun hashCode(): Int = address.hashCode()

    /**
     * Leaves out the key bytes.
     */
    override fun toString(): String = "SeekerAccount(address=$address, label=$label)"
}
