/*
 * Keeps one wallet authorization in private SharedPreferences as an AES-GCM-encrypted JSON record
 * whose key lives in the Android Keystore and is created on first use. set serializes and encrypts
 * the record, get decrypts and validates it, and any read failure deletes the record and returns
 * null. All operations run on the IO dispatcher.
 */
package app.valdevik.identity

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.valdevik.core.Base58
import com.talletec.seekerconnect.AuthorizationCache
import com.talletec.seekerconnect.SeekerAccount
import com.talletec.seekerconnect.SeekerWalletCapabilities
import com.talletec.seekerconnect.StoredAuthorization
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * name picks both the preferences file and the Keystore alias, so differently named instances keep
 * separate records and keys.
 */
class EncryptedWalletCache(context: Context, val name: String = "seeker_wallet") : AuthorizationCache {
    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val alias = "app.valdevik.$name.v1"
    /**
     * Randomized encryption is required, so the Keystore chooses the IV when encrypting; set
     * therefore initialises the cipher without one.
     */
    private fun key(): SecretKey {
        val s = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null) as? SecretKey
        if (s != null) return s
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build())
        return g.generateKey()
    }
    // Stored blob: 12-byte GCM IV followed by ciphertext and tag; the key alias is bound as AAD.
    override suspend fun get(): StoredAuthorization? = withContext(Dispatchers.IO) {
        val raw = prefs.getString("encrypted", null) ?: return@withContext null
        try {
            // 28 is the 12-byte IV plus the 16-byte tag, leaving at least one ciphertext byte.
            val bytes = Base64.decode(raw, Base64.NO_WRAP); require(bytes.size > 28)
            val c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            c.updateAAD(alias.toByteArray()); val plain = c.doFinal(bytes.copyOfRange(12, bytes.size))
            // Records with another version or chain fall into the catch and are erased.
            val o = JSONObject(String(plain)); require(o.getInt("version") == 1 && o.getString("chain") == "solana:mainnet")
            val accounts = o.getJSONArray("accounts"); require(accounts.length() in 1..20)
            // Each key must be 32 bytes and Base58-encode to its stored address, or the whole
            // record is discarded; empty labels read back as null.
            val parsed = (0 until accounts.length()).map { i -> val a = accounts.getJSONObject(i); val pk = Base64.decode(a.getString("publicKey"), Base64.NO_WRAP); require(pk.size == 32 && Base58.encode(pk) == a.getString("address")); SeekerAccount(a.getString("address"), pk, a.optString("label").takeIf { it.isNotEmpty() }) }
            val authToken = o.getString("token"); val walletBase = o.optString("walletUri").takeIf { it.isNotEmpty() }; val chain = o.getString("chain")
            // Capabilities are not persisted; each read attaches a new no-argument
            // SeekerWalletCapabilities.
            StoredAuthorization(parsed, authToken, walletBase, chain, SeekerWalletCapabilities())
        } catch (_: Exception) { prefs.edit().remove("encrypted").commit(); null }
    }
    override suspend fun set(authorization: StoredAuthorization) = withContext(Dispatchers.IO) {
        require(authorization.chain == "solana:mainnet")
        val accounts = JSONArray(); authorization.accounts.forEach { accounts.put(JSONObject().put("address", it.address).put("publicKey", Base64.encodeToString(it.publicKey, Base64.NO_WRAP)).put("label", it.label ?: "")) }
        val plain = JSONObject().put("version", 1).put("accounts", accounts).put("token", authorization.authToken).put("walletUri", authorization.walletUriBase ?: "").put("chain", authorization.chain)
        val c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key()); c.updateAAD(alias.toByteArray())
        // c.iv, read after encryption, holds the Keystore-chosen IV that get expects in the first
        // 12 bytes.
        val bytes = c.iv + c.doFinal(plain.toString().toByteArray())
        // commit writes synchronously, and check throws if it fails.
        check(prefs.edit().putString("encrypted", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit())
    }
    /**
     * Only the record is removed; the Keystore key stays for the next set.
     */
    override suspend fun clear() = withContext(Dispatchers.IO) { check(prefs.edit().remove("encrypted").commit()) }
}
