/*
 * Reasons a holdings check can end in the Unavailable state.
 */
package app.valdevik.core

enum class SgtFailure { DISABLED, RATE_LIMITED, UNAVAILABLE }
