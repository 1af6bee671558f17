package app.valdevik.production

data class ProductionSession(val id: String, val current: Boolean, val createdAt: Long, val expiresAt: Long)

/**
 * hasMore is true when the server holds sessions beyond the ones listed.
 */
data class ProductionSessionList(val sessions: List<ProductionSession>, val hasMore: Boolean)
