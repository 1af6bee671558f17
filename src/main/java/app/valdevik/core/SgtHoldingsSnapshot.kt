/*
 * Holds one holdings check result, valid only when its time, slot, labels and tokens pass strict
 * checks.
 */
package app.valdevik.core

import java.math.BigInteger

data class SgtHoldingsSnapshot(
    val status: SgtHoldingStatus,
    val tokens: List<SgtHoldingToken>,
    val checkedAt: Long,
    val observedSlot: Long,
    val chain: String,
    val commitment: String,
    val rewardEligibility: String,
    val deviceStatus: String
) {
    /**
     * Status HOLDING must match a non-empty token list, and no mint may repeat.
     */
    fun valid(now: Long): Boolean =
        now > 0 && checkedAt > 0 && checkedAt >= now - 10 * 60_000 && checkedAt <= now + 2 * 60_000 &&
            observedSlot in 0L..9_007_199_254_740_991L && chain == "solana:mainnet" &&
            commitment == "finalized" && rewardEligibility == "UNVERIFIED" &&
            deviceStatus == "UNVERIFIED" && tokens.size <= 500 &&
            (status == SgtHoldingStatus.HOLDING) == tokens.isNotEmpty() &&
            tokens.map { it.mint }.distinct().size == tokens.size &&
            tokens.all { token ->
                val mint = Base58.decode(token.mint)
                // Mint must re-encode identically; member numbers forbid leading zeros, e.g. "007"
                // fails.
                mint != null && mint.size == 32 && Base58.encode(mint) == token.mint &&
                    token.memberNumber.matches(Regex("0|[1-9][0-9]{0,19}")) &&
                    token.memberNumber.toBigInteger() <= BigInteger("18446744073709551615")
            }
}
