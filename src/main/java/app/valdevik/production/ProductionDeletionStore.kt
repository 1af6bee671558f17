/*
 * Tracks an account-deletion flow as one AES-GCM encrypted JSON blob in private SharedPreferences,
 * using an Android Keystore key. The flow moves from a pending signed proof to a receipt and then
 * to a cleaned flag. Each public method switches to the IO dispatcher and holds a lock shared by
 * every instance. It then reads the current state, checks that the transition is allowed and
 * rewrites the whole blob. If stored data fails decryption or validation on any read, the store is
 * cleared and reports no state.
 */
package app.valdevik.production

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.valdevik.core.Base58
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ProductionDeletionStore(
    context: Context, private val scope: String, name: String = "production_deletion_v1",
) {
  private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
  /**
   * The AAD ties the ciphertext to both the alias and the scope, so a blob written under another
   * scope fails authentication and gets cleared.
   */
  private val alias = "app.valdevik.$name"; private val aad = "$alias|$scope|v1".toByteArray()
  /**
   * With create false and no stored key, check throws, and readLocked turns that into a reset.
   */
  private fun key(create: Boolean): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(alias, null) as? SecretKey)?.let { return it }
    check(create); val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    gen.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true).build())
    return gen.generateKey()
  }
  private fun write(json: JSONObject){
    // A 16384-byte plaintext plus a 12-byte IV and a 16-byte tag gives at most 16412 bytes, which
    // stays under the 20000 bound that readLocked accepts.
    val raw = json.toString().toByteArray(Charsets.UTF_8); require(raw.size <= 16384)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply{ init(Cipher.ENCRYPT_MODE, key(true)); updateAAD(aad) }
    // The IV is stored ahead of the ciphertext, and a failed commit throws instead of silently
    // losing state.
    check(prefs.edit().putString("encrypted", Base64.encodeToString(cipher.iv + cipher.doFinal(raw), Base64.NO_WRAP)).commit())
  }
  /**
   * The key set must match exactly, so any missing or extra field is rejected.
   */
  private fun validProof(proof: String){ val j=JSONObject(proof); val keys=j.keys().asSequence().toSet(); val required=setOf("confirmation","challengeId","address","messageFormat","signedMessage","signature")
    require(keys == required && j.getString("confirmation")=="DELETE_ACCOUNT" && j.getString("messageFormat")=="siws")
    // Round-trip checks reject non-canonical forms; for example, an uppercase UUID fails because
    // toString returns lowercase.
    require(UUID.fromString(j.getString("challengeId")).toString()==j.getString("challengeId"))
    val address=Base58.decode(j.getString("address")); require(address!=null && address.size==32 && Base58.encode(address)==j.getString("address"))
    // 88 is the Base64 length of 64 bytes, so oversized input is rejected before decoding.
    require(j.getString("signedMessage").length in 1..6000 && j.getString("signature").length<=88)
    val sig=Base64.decode(j.getString("signature"),Base64.NO_WRAP); require(sig.size==64 && Base64.encodeToString(sig,Base64.NO_WRAP)==j.getString("signature"))
    val signedMessage=Base64.decode(j.getString("signedMessage"),Base64.NO_WRAP); require(Base64.encodeToString(signedMessage,Base64.NO_WRAP)==j.getString("signedMessage"))
  }
  private fun readLocked(): DeletionLocalState?{ val encrypted=prefs.getString("encrypted",null)?:return null
    // 29 is the minimum size: a 12-byte IV, at least 1 byte of ciphertext and a 16-byte tag.
    return try{ val raw=Base64.decode(encrypted,Base64.NO_WRAP); require(raw.size in 29..20000)
      val c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,key(false),GCMParameterSpec(128,raw.copyOfRange(0,12))); c.updateAAD(aad)
      val j=JSONObject(String(c.doFinal(raw.copyOfRange(12,raw.size)),Charsets.UTF_8)); require(j.getInt("version")==1)
      when(j.getString("kind")){
        "pending"->{val proof=j.getString("proof"); validProof(proof); DeletionLocalState.Pending(proof)}
        "receipt"->{ val id=j.getString("id"); require(UUID.fromString(id).toString()==id); DeletionLocalState.Completed(AccountDeletionReceipt(id,j.getLong("deletedAt")),j.getBoolean("cleaned")) }
        else->error("UNKNOWN_DELETION_STATE")
      }
    // Unreadable or invalid stored state resets the store.
    }catch(_:Exception){check(prefs.edit().clear().commit()); null}
  }
  /**
   * The lock lives in the companion object, so stores with different names still run one at a
   * time.
   */
  suspend fun read(): DeletionLocalState? = withContext(Dispatchers.IO){ synchronized(lock){ readLocked() } }
  /**
   * A pending proof may replace an empty or completed state, but never another pending one.
   */
  suspend fun savePending(proof: String) = withContext(Dispatchers.IO){ synchronized(lock){ validProof(proof); check(readLocked() !is DeletionLocalState.Pending); write(JSONObject().put("version",1).put("kind","pending").put("proof",proof)) } }
  suspend fun saveReceipt(receipt: AccountDeletionReceipt) = withContext(Dispatchers.IO){ synchronized(lock){ require(UUID.fromString(receipt.id).toString()==receipt.id&&receipt.deletedAt>0)
    // The receipt id must match the pending proof's challengeId; with no pending state, any valid
    // receipt is accepted.
    val state=readLocked(); if(state is DeletionLocalState.Pending) require(JSONObject(state.proof).getString("challengeId")==receipt.id)
    write(JSONObject().put("version",1).put("kind","receipt").put("id",receipt.id).put("deletedAt",receipt.deletedAt).put("cleaned",false)) } }
  /**
   * Only the cleaned flag changes; the id and deletedAt are copied from the stored receipt.
   */
  suspend fun confirmLocalCleanup() = withContext(Dispatchers.IO){ synchronized(lock){ val state=readLocked() as? DeletionLocalState.Completed ?: error("NO_DELETION_RECEIPT")
    write(JSONObject().put("version",1).put("kind","receipt").put("id",state.receipt.id).put("deletedAt",state.receipt.deletedAt).put("cleaned",true)) } }
  /**
   * Only the preferences are wiped; the keystore key stays and is reused by the next write.
   */
  suspend fun clear() = withContext(Dispatchers.IO){ synchronized(lock){ check(prefs.edit().clear().commit()) } }
  companion object{ private val lock=Any() }
}
