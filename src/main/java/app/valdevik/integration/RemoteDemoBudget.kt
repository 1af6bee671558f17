/*
 * Budget limit and reserved amount in micros as strings, with a version number.
 */
package app.valdevik.integration

data class RemoteDemoBudget(
    val limitMicros: String,
    val reservedMicros: String,
    val version: Int,
)
