/*
 * Groups remote address, preview id, key and version with micro-unit amounts and rounds.
 */
package app.valdevik.storage

data class PendingRemoteIntent(
    val address: String,
    val previewId: String,
    val key: String,
    val version: Int,
    val amountMicros: Long,
    val rounds: Int,
    val totalMicros: Long,
)
