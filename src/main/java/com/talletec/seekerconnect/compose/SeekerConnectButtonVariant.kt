package com.talletec.seekerconnect.compose

/**
 * Which lockup [SeekerConnectButton] renders: both variants share the 56dp
 * height, 16dp corner radius, Seeker-mark glyph, and spacing, and differ only
 * by label.
 */
enum class SeekerConnectButtonVariant(internal val label: String) {
    /**
     * Labels are fixed English strings, not localized resources.
     */
    CONNECT("Connect with Seeker"),
    SIGN_IN("Sign in with Seeker"),
}
