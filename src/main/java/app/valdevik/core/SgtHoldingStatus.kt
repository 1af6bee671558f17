/*
 * A two-valued holding status: holding or not holding.
 */
package app.valdevik.core

enum class SgtHoldingStatus { HOLDING, NOT_HOLDING }
