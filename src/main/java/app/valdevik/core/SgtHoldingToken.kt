/*
 * Holds one token's mint address and its member number, both strings.
 */
package app.valdevik.core

data class SgtHoldingToken(val mint: String, val memberNumber: String)
