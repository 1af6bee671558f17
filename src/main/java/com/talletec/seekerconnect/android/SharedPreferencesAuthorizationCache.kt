/*
 * Keeps at most one StoredAuthorization, as a versioned JSON string under a single key in private
 * SharedPreferences. set serializes the record and overwrites any earlier one, and clear removes
 * it. get parses the string back and returns null when nothing is stored, the version differs or
 * the JSON is malformed, so callers never see a parse error. Public keys are stored as Base64
 * text, and nullable fields are left out of the JSON rather than written as null.
 */
package com.talletec.seekerconnect.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.talletec.seekerconnect.AuthorizationCache
import com.talletec.seekerconnect.SeekerAccount
import com.talletec.seekerconnect.SeekerWalletCapabilities
import com.talletec.seekerconnect.StoredAuthorization
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persists [StoredAuthorization] in app-private [SharedPreferences]. */
class SharedPreferencesAuthorizationCache(
    context: Context,
    name: String = "SeekerConnectAuthorizationCache",
) : AuthorizationCache {
    /**
     * The application context is used, so the cache does not keep the passed Context, such as an
     * Activity, reachable.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override suspend fun get(): StoredAuthorization? {
        val stored = preferences.getString(KEY, null) ?: return null
        return try {
            val json = JSONObject(stored)
            // A record with any other version is treated as absent rather than parsed. A missing
            // version key throws JSONException, which is caught below and also yields null.
            if (json.getInt("version") != VERSION) null else json.toStoredAuthorization()
        } catch (e: JSONException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override suspend fun set(authorization: StoredAuthorization) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later get already sees the new value.
        preferences.edit().putString(KEY, authorization.toJson().toString()).apply()
    }

    override suspend fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "authorization"
        const val VERSION = 1

        /**
         * putOpt skips null values, so an optional key is missing exactly when its field was null;
         * optStringOrNull and optIntOrNull rely on that when reading.
         */
        fun StoredAuthorization.toJson(): JSONObject = JSONObject()
            .put("version", VERSION)
            .put("accounts", JSONArray(accounts.map { account ->
                JSONObject()
                    .put("address", account.address)
                    .put("publicKey", Base64.encodeToString(account.publicKey, Base64.NO_WRAP))
                    .putOpt("label", account.label)
            }))
            .put("authToken", authToken)
            .putOpt("walletUriBase", walletUriBase)
            .put("chain", chain)
            .put("capabilities", JSONObject()
                .putOpt("maxMessagesPerRequest", capabilities.maxMessagesPerRequest)
                .putOpt("maxTransactionsPerRequest", capabilities.maxTransactionsPerRequest)
                .put("supportedTransactionVersions", JSONArray(capabilities.supportedTransactionVersions))
                .put("features", JSONArray(capabilities.features))
                .put("supportsSignAndSendTransactions", capabilities.supportsSignAndSendTransactions))

        /**
         * Reverses toJson. A missing required key or a value of the wrong type throws
         * JSONException, which get turns into null. Transaction versions are read with get(), so
         * each element keeps the JSON type it was written with.
         */
        fun JSONObject.toStoredAuthorization(): StoredAuthorization {
            val capabilities = getJSONObject("capabilities")
            return StoredAuthorization(
                accounts = getJSONArray("accounts").objects().map { account ->
                    SeekerAccount(
                        address = account.getString("address"),
                        publicKey = Base64.decode(account.getString("publicKey"), Base64.NO_WRAP),
                        label = account.optStringOrNull("label"),
                    )
                },
                authToken = getString("authToken"),
                walletUriBase = optStringOrNull("walletUriBase"),
                chain = getString("chain"),
                capabilities = SeekerWalletCapabilities(
                    maxMessagesPerRequest = capabilities.optIntOrNull("maxMessagesPerRequest"),
                    maxTransactionsPerRequest = capabilities.optIntOrNull("maxTransactionsPerRequest"),
                    supportedTransactionVersions = capabilities.getJSONArray("supportedTransactionVersions").let { array ->
                        List(array.length()) { array.get(it) }
                    },
                    features = capabilities.getJSONArray("features").let { array ->
                        List(array.length()) { array.getString(it) }
                    },
                    supportsSignAndSendTransactions = capabilities.getBoolean("supportsSignAndSendTransactions"),
                ),
            )
        }

        /**
         * Throws JSONException if any element is not an object.
         */
        fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

        /**
         * Reads an optional string: an absent key gives null instead of throwing.
         */
        fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key)) getString(key) else null

        /**
         * Reads an optional integer: an absent key gives null, while a value that is not a number
         * still throws JSONException.
         */
        fun JSONObject.optIntOrNull(key: String): Int? =
            if (has(key)) getInt(key) else null
    }
}
