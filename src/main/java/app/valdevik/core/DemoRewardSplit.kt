/*
 * Holds an amount split into a user share and a platform share.
 */
package app.valdevik.core

data class DemoRewardSplit(val user: Long, val platform: Long)
