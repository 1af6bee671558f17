/*
 * Holds the authorization in a single field, so it is lost with the object; set overwrites it and
 * clear resets it to null.
 */
package com.talletec.seekerconnect

/**
 * In-memory cache (no persistence).
 */
public class MemoryAuthorizationCache : AuthorizationCache {
    private var stored: StoredAuthorization? = null
    override suspend fun get(): StoredAuthorization? = stored
    override suspend fun set(authorization: StoredAuthorization) { stored = authorization }
    override suspend fun clear() { stored = null }
}
