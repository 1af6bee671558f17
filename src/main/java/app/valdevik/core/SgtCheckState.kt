/*
 * A holdings check is idle, loading, checked with a snapshot, or unavailable with a reason.
 */
package app.valdevik.core

sealed interface SgtCheckState {
    data object Idle : SgtCheckState
    data object Loading : SgtCheckState
    data class Checked(val snapshot: SgtHoldingsSnapshot) : SgtCheckState
    data class Unavailable(val reason: SgtFailure) : SgtCheckState
}
