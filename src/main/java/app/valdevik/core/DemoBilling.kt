package app.valdevik.core

object DemoBilling {
    /**
     * The paid period runs 30 days from activation.
     */
    const val PERIOD_MS = 30L * 24 * 60 * 60 * 1_000L
    const val PLATFORM_PERCENT = 20L

    fun pay(asset: String, now: Long): DemoPayment {
        require(asset in listOf("USDC", "USDT") && now >= 0L)
        return DemoPayment(asset, now)
    }

    /**
     * An already started payment is returned unchanged.
     */
    fun activate(payment: DemoPayment, now: Long): DemoPayment {
        if (payment.startedAt != null) return payment
        require(now >= payment.paidAt)
        return payment.copy(startedAt = now)
    }

    fun periodEnd(payment: DemoPayment?): Long? = payment?.startedAt?.plus(PERIOD_MS)

    /**
     * The platform keeps a fixed share; the user gets the rest, so the two always sum to total.
     */
    fun rewardExample(total: Long): DemoRewardSplit {
        val platform = total / 100 * PLATFORM_PERCENT
        return DemoRewardSplit(total - platform, platform)
    }
}
