/*
 * An exception carrying a code string, which also serves as its message.
 */
package app.valdevik.production

class ProductionApiException(val code: String) : Exception(code)
