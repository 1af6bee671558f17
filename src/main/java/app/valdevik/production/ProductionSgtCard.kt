/*
 * Shows a card with the result of an SGT holding check, with all visible strings obtained by
 * passing resource ids to the caller's `text` function. The body message is picked first by
 * `configured` and `signedIn`, and only then by the `SgtCheckState` variant. A checked snapshot
 * shows its holding status, check time, slot and up to five tokens. The check button hands control
 * back through `onQuery`, so the caller owns the query and the state it produces. Test tags mark
 * each region for UI tests.
 */
package app.valdevik.production

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.valdevik.R
import app.valdevik.core.SgtCheckState
import app.valdevik.core.SgtFailure
import app.valdevik.core.SgtHoldingStatus
import java.time.Instant

/**
 * Stateless: everything displayed comes from the parameters, so a new check result appears only
 * when the caller recomposes with a new `state`.
 */
@Composable
internal fun ProductionSgtCard(
    state: SgtCheckState,
    configured: Boolean,
    signedIn: Boolean,
    canQuery: Boolean,
    onQuery: () -> Unit,
    text: (Int) -> String,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth().testTag("production-sgt-card")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(text(R.string.production_sgt_title), style = MaterialTheme.typography.titleMedium)
            Text(
                text(R.string.production_sgt_disclosure),
                modifier = Modifier.testTag("production-sgt-disclosure"),
            )
            // Order matters: `configured` is tested before `signedIn`, so an unconfigured,
            // signed-out user sees only the unconfigured message, and `state` is ignored unless
            // both flags are true.
            when {
                !configured -> Text(text(R.string.production_sgt_unconfigured))
                !signedIn -> Text(text(R.string.production_sgt_login))
                else -> when (state) {
                    SgtCheckState.Idle -> Text(text(R.string.production_sgt_idle))
                    SgtCheckState.Loading -> Text(
                        text(R.string.production_sgt_loading),
                        modifier = Modifier.testTag("production-sgt-loading"),
                    )
                    is SgtCheckState.Unavailable -> Text(
                        when (state.reason) {
                            // Used as an expression with no else branch, this `when` must cover
                            // every `SgtFailure` value, so each new failure value needs its own
                            // message here.
                            SgtFailure.DISABLED -> text(R.string.production_sgt_disabled)
                            SgtFailure.RATE_LIMITED -> text(R.string.production_sgt_limited)
                            SgtFailure.UNAVAILABLE -> text(R.string.production_sgt_unavailable)
                        },
                        modifier = Modifier.testTag("production-sgt-unavailable"),
                    )
                    is SgtCheckState.Checked -> {
                        val snapshot = state.snapshot
                        val status = if (snapshot.status == SgtHoldingStatus.HOLDING) {
                            // The count comes from the full token list, not the shown rows; with 7
                            // tokens this reads 7 while only five rows follow. The resource must
                            // accept one integer argument for `format`.
                            text(R.string.production_sgt_holding).format(snapshot.tokens.size)
                        } else {
                            text(R.string.production_sgt_absent)
                        }
                        Text(
                            status,
                            modifier = Modifier.testTag(
                                if (snapshot.status == SgtHoldingStatus.HOLDING) {
                                    "production-sgt-holding"
                                } else {
                                    "production-sgt-absent"
                                },
                            ),
                        )
                        // `checkedAt` is read as epoch milliseconds, and `Instant.toString`
                        // renders it as an ISO-8601 UTC time, not local time.
                        Text(
                            text(R.string.production_sgt_observed).format(
                                Instant.ofEpochMilli(snapshot.checkedAt).toString(),
                                snapshot.observedSlot,
                            ),
                            modifier = Modifier.testTag("production-sgt-observed"),
                        )
                        // At most five rows are listed, tagged `production-sgt-token-0` through
                        // `production-sgt-token-4`.
                        snapshot.tokens.take(5).forEachIndexed { index, token ->
                            Text(
                                text(R.string.production_sgt_token).format(
                                    token.memberNumber,
                                    token.mint,
                                ),
                                modifier = Modifier.testTag("production-sgt-token-$index"),
                            )
                        }
                        // Strictly greater than five: 5 tokens show no extra line, 6 show five
                        // rows plus this one.
                        if (snapshot.tokens.size > 5) {
                            Text(text(R.string.production_sgt_more))
                        }
                    }
                }
            }
            // Enabled only when the same two flags as the status area are true, the caller allows
            // a query, and no check is in `Loading`, so a tap cannot start a second check while
            // one is in progress.
            OutlinedButton(
                onClick = onQuery,
                modifier = Modifier.fillMaxWidth().testTag("production-sgt-check"),
                enabled = configured && signedIn && canQuery && state != SgtCheckState.Loading,
            ) { Text(text(R.string.production_sgt_check)) }
            // Shown in every state, below the button.
            Text(
                text(R.string.production_sgt_boundary),
                modifier = Modifier.testTag("production-sgt-boundary"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
