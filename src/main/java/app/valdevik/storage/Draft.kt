/*
 * Form input kept as raw strings; defaults give 0.5 per round × 7 rounds = 3.5 budget, in the
 * system time zone.
 */
package app.valdevik.storage

import androidx.compose.runtime.Immutable
import java.time.ZoneId

@Immutable
data class Draft(
    val amount: String = "0.5",
    val rounds: String = "7",
    val budget: String = "3.5",
    val fast: Boolean = true,
    val time: String = "09:00",
    val zone: String = ZoneId.systemDefault().id,
)
