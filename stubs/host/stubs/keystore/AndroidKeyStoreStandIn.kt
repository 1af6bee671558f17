// Stand-in for Android's AndroidKeyStore (a device facility Robolectric lacks).
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for Android's AndroidKeyStore, a device facility Robolectric lacks: a JCA provider named
 * `AndroidKeyStore` keeping keys in memory for the life of the process, with an AES KeyGenerator
 * and an Ed25519 KeyPairGenerator that take the alias from a KeyGenParameterSpec. The keys
 * themselves come from the JDK's providers.
 *
 * Tests and the start call [install] before the app runs (idempotent).
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Alias to a SecretKey or a KeyPair. */
    private val entries = ConcurrentHashMap<String, Any>()

    fun install() {
        // A provider left by another Robolectric sandbox sees other classes: replace it.
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
        init {
            service("KeyStore", NAME) { Store() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyPairGenerator", "Ed25519") { Ed25519Generator() }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            putService(object : Service(this, type, algorithm, "stubs.keystore.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            })
    }

    private fun alias(params: AlgorithmParameterSpec?): String = (params as KeyGenParameterSpec).keystoreAlias

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = alias(params) }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Always makes a 256-bit AES key and ignores the spec's key size and purposes, which the
         * real AndroidKeyStore honours.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { entries[alias!!] = it }
    }

    private class Ed25519Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = alias(params) }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("Ed25519").generateKeyPair().also { entries[alias!!] = it }
    }

    /** Carries a key pair's public key, as the keystore's self-signed certificate would. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString(): String = "KeyCertificate($key)"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Returns the JDK keys themselves, whose encoded bytes are readable. The device
         * AndroidKeyStore's keys do not expose their material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val entry = entries[alias]) { is KeyPair -> entry.private; else -> entry as SecretKey? }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * No creation date here; the real keystore reports one.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key entry throws here, while the real AndroidKeyStore accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }
}
