/*
 * Tracks one holdings check per bound account. begin hands out a generation number as a ticket and
 * switches to Loading. complete and fail take effect only while loading with that same ticket.
 * Binding a different account raises the generation and resets to Idle, so results from the
 * earlier account are dropped.
 */
package app.valdevik.core

class SgtCheckController {
    private var owner: String? = null
    private var generation = 0L
    var state: SgtCheckState = SgtCheckState.Idle
        private set

    fun bind(accountKey: String?) {
        if (owner == accountKey) return
        owner = accountKey
        generation += 1
        state = SgtCheckState.Idle
    }

    fun begin(): Long? {
        if (owner == null || state == SgtCheckState.Loading) return null
        generation += 1
        state = SgtCheckState.Loading
        return generation
    }

    // Results from an outdated ticket are ignored
    fun complete(ticket: Long, snapshot: SgtHoldingsSnapshot, now: Long) {
        if (ticket == generation && state == SgtCheckState.Loading) {
            // A snapshot that fails valid(now) ends the check as UNAVAILABLE.
            state = if (snapshot.valid(now)) SgtCheckState.Checked(snapshot)
            else SgtCheckState.Unavailable(SgtFailure.UNAVAILABLE)
        }
    }

    fun fail(ticket: Long, reason: SgtFailure) {
        if (ticket == generation && state == SgtCheckState.Loading)
            state = SgtCheckState.Unavailable(reason)
    }
}
