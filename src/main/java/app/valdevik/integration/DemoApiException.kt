/*
 * Exception whose message and `code` property both carry the given code string.
 */
package app.valdevik.integration

internal class DemoApiException(val code: String) : Exception(code)
