package app.valdevik.core

/**
 * A simulated payment; startedAt stays null until a plan activates it.
 */
data class DemoPayment(
    val asset: String,
    val paidAt: Long,
    val startedAt: Long? = null,
)
