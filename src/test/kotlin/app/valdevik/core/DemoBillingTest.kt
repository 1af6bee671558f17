/*
 * Checks DemoBilling. Payment is accepted only in USDC or USDT at a non-negative time. Activation
 * happens once and not before payment. The paid period runs PERIOD_MS from activation. The reward
 * example splits an amount without losing a micro.
 */
package app.valdevik.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DemoBillingTest {
    @Test
    fun payOnlyUsdcOrUsdt() {
        assertEquals(DemoPayment("USDC", 0), DemoBilling.pay("USDC", 0))
        assertEquals(DemoPayment("USDT", 5), DemoBilling.pay("USDT", 5))
        assertThrows(IllegalArgumentException::class.java) { DemoBilling.pay("BTC", 5) }
        assertThrows(IllegalArgumentException::class.java) { DemoBilling.pay("USDC", -1) }
    }

    @Test
    fun activateOnceAndThePaidPeriod() {
        val paid = DemoPayment("USDC", 100)
        // Activating at 150 sets startedAt. A second activation keeps the first start. Activating
        // at 99, before the payment's time of 100, throws.
        val started = DemoBilling.activate(paid, 150)
        assertEquals(150L, started.startedAt)
        assertEquals(started, DemoBilling.activate(started, 900))
        assertThrows(IllegalArgumentException::class.java) { DemoBilling.activate(paid, 99) }
        // periodEnd is null until the payment is activated.
        assertNull(DemoBilling.periodEnd(paid))
        assertEquals(150 + DemoBilling.PERIOD_MS, DemoBilling.periodEnd(started))
    }

    @Test
    fun rewardExampleAddsUp() {
        // 1_000_000_000 splits 800_000_000 to the user and 200_000_000 to the platform. 999 cannot
        // split evenly, yet its parts still sum to 999.
        assertEquals(DemoRewardSplit(800_000_000, 200_000_000), DemoBilling.rewardExample(1_000_000_000))
        val odd = DemoBilling.rewardExample(999)
        assertEquals(999L, odd.user + odd.platform)
    }
}
