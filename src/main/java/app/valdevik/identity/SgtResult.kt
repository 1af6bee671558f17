/*
 * Holds a checked address, its qualifying mint count, and check time.
 */
package app.valdevik.identity

data class SgtResult(val address: String, val count: Int, val checkedAt: Long)
