package com.talletec.seekerconnect

/** Availability of a wallet endpoint. */
enum class WalletAvailability {
    /** A certified wallet. */
    CERTIFIED,

    /** Another wallet that is not certified. */
    OTHER,

    /** No wallet is available. */
    NONE,
}
