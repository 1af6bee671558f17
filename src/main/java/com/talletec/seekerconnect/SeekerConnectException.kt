package com.talletec.seekerconnect

/**
 * Typed failures raised by [SeekerConnect].
 */
public class SeekerConnectException(
    public val code: Code,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Lets callers tell failures apart without parsing the message, which stays free-form text for
     * people.
     */
    public enum class Code {
        /** No wallet app was found. */
        NO_WALLET_FOUND,

        /** Association with the wallet failed. */
        ASSOCIATION_FAILED,

        /** The authorization request was declined. */
        AUTHORIZATION_DECLINED,

        /** A request was declined in the wallet. */
        REQUEST_DECLINED,

        /** The wallet session was closed. */
        SESSION_CLOSED,

        /** The operation was cancelled. */
        CANCELLED,

        /** The wallet returned an error. */
        WALLET_ERROR,
    }
}
