/*
 * Result of a successful catalog check, holding the campaign count.
 */
package app.valdevik.integration

internal data class LocalCatalogStatus(val campaigns: Int)
