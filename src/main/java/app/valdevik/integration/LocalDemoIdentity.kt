/*
 * Keeps one Ed25519 key pair in AndroidKeyStore under the given alias and creates it on first use.
 * The public key is exposed as a Base58 address string, and the private key signs challenge
 * messages that `DemoChallenge.valid` accepts. Every public method locks a companion-level object,
 * so instances with different aliases also run one at a time.
 */
package app.valdevik.integration

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.valdevik.core.Base58
import app.valdevik.core.DemoChallenge
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class LocalDemoIdentity(private val alias: String = "seeker-local-demo-v1") {
    /**
     * Each call loads a fresh keystore instance, since `load(null)` must run before the instance
     * can be used.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensure() {
        // Reusing an existing entry keeps the address stable until `delete` removes it.
        if (store().containsAlias(alias)) return
        KeyPairGenerator.getInstance("Ed25519", "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("ed25519"))
                    .setDigests(KeyProperties.DIGEST_NONE)
                    .build(),
            )
            generateKeyPair()
        }
    }

    /**
     * The lock is reentrant, so `signChallenge` can call this while already holding it.
     */
    fun address(): String = synchronized(identityLock) {
        ensure()
        val spki = store().getCertificate(alias).publicKey.encoded
        // DER header of an Ed25519 SubjectPublicKeyInfo; the raw 32-byte key follows it.
        val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        // 44 bytes is the 12-byte header plus the 32-byte key. Any other encoding throws
        // `IllegalStateException`.
        check(spki.size == 44 && spki.copyOfRange(0, 12).contentEquals(prefix)) { "INVALID_DEMO_KEY" }
        Base58.encode(spki.copyOfRange(12, 44))
    }

    fun signChallenge(id: String, message: String): ByteArray = synchronized(identityLock) {
        val address = address()
        require(DemoChallenge.valid(id, address, message)) { "UNSAFE_CHALLENGE" }
        // The `as? PrivateKey` cast turns a missing or non-private entry into an error.
        val key = store().getKey(alias, null) as? PrivateKey ?: error("DEMO_KEY_UNAVAILABLE")
        Signature.getInstance("Ed25519").run {
            initSign(key)
            update(message.toByteArray(Charsets.UTF_8))
            sign()
        }.also { check(it.size == 64) }
    }

    /**
     * After deletion, the next `address` or `signChallenge` call generates a new key, which gives
     * a different address.
     */
    fun delete() = synchronized(identityLock) { store().deleteEntry(alias) }

    companion object { private val identityLock = Any() }
}
