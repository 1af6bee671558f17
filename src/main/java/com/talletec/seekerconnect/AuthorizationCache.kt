/*
 * Abstracts where the wallet authorization is kept: get returns it or null, set replaces it, and
 * clear removes it.
 */
package com.talletec.seekerconnect

import org.json.JSONException

/**
 * Pluggable storage for the wallet authorization.
 */
public interface AuthorizationCache {
    public suspend fun get(): StoredAuthorization?

    @Throws(JSONException::class)
    public suspend fun set(authorization: StoredAuthorization)

    public suspend fun clear()
}
