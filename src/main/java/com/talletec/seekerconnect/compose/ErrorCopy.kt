/*
 * Holds an error's title and body text, plus a declined flag, with no logic of its own.
 */
package com.talletec.seekerconnect.compose

class ErrorCopy(val title: String, val body: String, val declined: Boolean)
