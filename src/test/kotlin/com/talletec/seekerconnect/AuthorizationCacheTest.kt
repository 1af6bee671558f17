/*
 * Checks SharedPreferencesAuthorizationCache and EncryptedWalletCache. Each cache writes an
 * authorization and a new instance reads it back. The stored string is then altered directly in
 * SharedPreferences to confirm that a bad value reads as null. The encrypted cache needs
 * AndroidKeyStoreStandIn installed before it is built.
 */
package com.talletec.seekerconnect

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.valdevik.core.Base58
import app.valdevik.identity.EncryptedWalletCache
import com.talletec.seekerconnect.android.SharedPreferencesAuthorizationCache
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** The persistent authorization caches keep what they were given and read bad data as nothing. */
@RunWith(RobolectricTestRunner::class)
class AuthorizationCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Random 32 bytes serve as the account's public key and, Base58-encoded, as its address.
     */
    private val key = Random.nextBytes(32)
    private val authorization = StoredAuthorization(
        listOf(SeekerAccount(Base58.encode(key), key, "main")),
        "token",
        "https://connect.talletec.com",
        DEFAULT_SEEKER_CHAIN,
        SeekerWalletCapabilities(maxMessagesPerRequest = 4, supportedTransactionVersions = listOf("legacy", 0)),
    )

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun sharedPreferencesRoundTripAndBadData() = runBlocking {
        val cache = SharedPreferencesAuthorizationCache(context)
        cache.set(authorization)
        // A fresh instance shows the value was read from storage, not held in memory.
        assertEquals(authorization, SharedPreferencesAuthorizationCache(context).get())

        val stored = prefs("SeekerConnectAuthorizationCache").getString("authorization", null)!!
        // Malformed JSON, another version, and a public key that is not Base64.
        for (bad in listOf("{", stored.replace("\"version\":1", "\"version\":2"), stored.replace(Regex("\"publicKey\":\"[^\"]+"), "\"publicKey\":\"A"))) {
            // commit() writes synchronously, so the following get sees the altered value.
            prefs("SeekerConnectAuthorizationCache").edit().putString("authorization", bad).commit()
            // The bad string is the assertion message, so a failure names the input.
            assertNull(bad, cache.get())
        }
    }

    @Test
    fun encryptedRoundTripAndTamperedBlob() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val cache = EncryptedWalletCache(context)
        cache.set(authorization)
        // Capabilities are not kept: they read back as the defaults.
        assertEquals(authorization.copy(capabilities = SeekerWalletCapabilities()), EncryptedWalletCache(context).get())

        val blob = prefs("seeker_wallet").getString("encrypted", null)!!
        // Replaces the character at index 20 with A or B, whichever differs from it, so the blob
        // always changes by exactly one character.
        prefs("seeker_wallet").edit().putString("encrypted", (if (blob[20] == 'A') "B" else "A").let { blob.replaceRange(20, 21, it) }).commit()
        assertNull(cache.get())
        // A blob that fails to read is also removed from storage.
        assertFalse(prefs("seeker_wallet").contains("encrypted"))
    }
}
