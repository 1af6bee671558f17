package app.valdevik.production

data class ProductionProfile(val id: String, val address: String)
