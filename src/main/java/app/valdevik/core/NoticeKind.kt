/*
 * Notice kinds that NoticePolicy.notice derives from a round's outcome.
 */
package app.valdevik.core

enum class NoticeKind { FINISHED, MISSED, BLOCKED }
