/*
 * Holds an account deletion receipt's id and its deletedAt value.
 */
package app.valdevik.production

data class AccountDeletionReceipt(
    val id: String,
    val deletedAt: Long
)
