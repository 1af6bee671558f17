/*
 * Deletion is either completed, with a receipt and a cleanup flag, or pending with a proof that
 * toString keeps out of output.
 */
package app.valdevik.production

sealed class DeletionLocalState {
    data class Completed(
        val receipt: AccountDeletionReceipt,
        val localCleanupConfirmed: Boolean
    ) : DeletionLocalState()

    class Pending(
        val proof: String
    ) : DeletionLocalState() {
        override fun toString(): String = "PendingDeletion(proof=redacted)"
    }
}
