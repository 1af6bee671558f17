/*
 * Shows the wallet-connection dialogs for a SeekerConnectDialogState. SeekerConnectDialogs reads
 * state.shown: a progress value gets a card with a rotating spinner, and an error value gets the
 * same card with text and a static icon looked up through errorCopy. Card builds the Dialog shell
 * that both share and passes its theme-based foreground color into the icon lambda, so the icon
 * matches the title and button. The Close button, the corner icon and the dialog's own dismiss
 * request all call state.dismiss. All vector art is drawn by BrandVector from path strings, a
 * rectangle, a color and a modifier.
 */
package com.talletec.seekerconnect.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.talletec.seekerconnect.SeekerConnectException

/**
 * Shared by the card's background and its border so the fill and the outline follow the same
 * rounded corners.
 */
private val CardShape = RoundedCornerShape(24.dp)

/**
 * darkTheme defaults to the system setting, and callers can override it to force one palette.
 */
@Composable
fun SeekerConnectDialogs(
    state: SeekerConnectDialogState,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    // The value is read once and bound to shown, so the Error branch can read shown.code through a
    // smart cast.
    when (val shown = state.shown) {
        is SeekerConnectDialogState.Shown.Progress -> Card(
            "Continue in your Seeker Wallet",
            "Accept the connection request in your wallet",
            darkTheme,
            state::dismiss,
            { foreground -> Spinner(foreground) },
        )
        is SeekerConnectDialogState.Shown.Error -> {
            // An error card differs from the progress card only in its text and icon, and both of
            // those come from this lookup.
            val copy = errorCopy(shown.code)
            // The icon rectangle is 64 by 64 units and the modifier is 64 dp square, so the two
            // sizes agree one to one.
            Card(
                copy.title,
                copy.body,
                darkTheme,
                state::dismiss,
            ) { foreground ->
                BrandVector(
                    if (copy.declined) DECLINED_ICON_PATHS else GLOBE_ICON_PATHS,
                    Rect(168f, 347f, 232f, 411f), foreground,
                    Modifier.size(64.dp),
                    5.33333f,
                )
            }
        }
        // Nothing is composed here, so any dialog composed on an earlier pass leaves composition
        // and closes.
        null -> Unit
    }
}

/** Maps an error code to the dialog copy and icon flavor. */
internal fun errorCopy(code: SeekerConnectException.Code): ErrorCopy = when (code) {
    // Because this when is an expression, any new Code value fails to compile until it gets a
    // branch here.
    SeekerConnectException.Code.AUTHORIZATION_DECLINED -> ErrorCopy(
        "Connection declined",
        "You declined the connection in your Seeker Wallet.",
        true,
    )
    // Like the branch above, declined is true here, which selects DECLINED_ICON_PATHS in
    // SeekerConnectDialogs.
    SeekerConnectException.Code.REQUEST_DECLINED -> ErrorCopy(
        "Request declined",
        "You declined the request in your Seeker Wallet.",
        true,
    )
    // Two codes share one copy, so the user sees the same title and body for either failure.
    SeekerConnectException.Code.ASSOCIATION_FAILED,
    SeekerConnectException.Code.NO_WALLET_FOUND -> ErrorCopy(
        "We can\u2019t find your Seeker",
        "Make sure your Seeker Wallet is setup and try again.",
        false,
    )
    // declined is false here, so this branch shows GLOBE_ICON_PATHS.
    SeekerConnectException.Code.SESSION_CLOSED -> ErrorCopy(
        "Connection lost",
        "The connection to your Seeker Wallet was interrupted.",
        false,
    )
    // CANCELLED gets the same generic copy as WALLET_ERROR, so it has no wording of its own.
    SeekerConnectException.Code.CANCELLED,
    SeekerConnectException.Code.WALLET_ERROR -> ErrorCopy(
        "Something went wrong",
        "Your Seeker Wallet ran into an unexpected error.",
        false,
    )
}

/**
 * Dialog card: icon, title, monospace body, close button, footer wordmark and a
 * close icon in the top-end corner.
 */
@Composable
private fun Card(
    title: String,
    body: String,
    darkTheme: Boolean,
    onDismiss: () -> Unit,
    icon: @Composable (foreground: Color) -> Unit,
) {
    // Colors are explicit and follow darkTheme.
    val foreground = if (darkTheme) Color.White else Color.Black

    // A back press or a tap outside the card also calls onDismiss, so every way of closing the
    // card leads to the same callback.
    Dialog(onDismissRequest = onDismiss) {
        // background runs before border and both use CardShape, so the 1 dp outline sits over the
        // fill's edge. The semantics label covers the whole card with the title.
        Box(
            modifier = Modifier
                .widthIn(max = 352.dp)
                .background(Color(if (darkTheme) 0xFF0E0E0E else 0xFFF5F6F6), CardShape)
                .border(1.dp, Color(if (darkTheme) 0xFF2D2D2D else 0xFFABACAC), CardShape)
                .semantics { contentDescription = title },
        ) {
            // verticalScroll lets the card scroll when its content is taller than the window. The
            // bottom padding comes after it, so the padding scrolls with the content.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 124 dp height matches the spinner's size, so the progress card and the error
                // card place the title at the same height. The 64 dp error icon sits centered in
                // this space.
                Box(
                    modifier = Modifier.padding(top = 69.dp).height(124.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The lambda gets the same foreground color as the title and button, so it
                    // follows darkTheme.
                    icon(foreground)
                }
                // Only the title and the button use foreground. The body and footer colors stay
                // the same in both themes.
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 40.dp),
                    color = foreground,
                    style = TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 26.sp,
                    ),
                )
                // The horizontal padding is 8 dp wider on each side than the title's, so the body
                // wraps narrower than the title.
                Text(
                    text = body,
                    modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 12.dp),
                    color = Color(0xFF6C6C6C),
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    ),
                )
                // This calls the same onDismiss as the corner icon and the dialog's dismiss
                // request.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.padding(top = 40.dp).sizeIn(minWidth = 160.dp, minHeight = 42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, foreground),
                ) {
                    // The label color is set directly to foreground rather than taken from the
                    // button's theme colors.
                    Text(
                        "Close",
                        color = foreground, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                }
                // This gap sits between the button and the footer wordmark.
                Spacer(Modifier.height(41.dp))
                // The rectangle is 120 by 10 units and the modifier is 120 by 10 dp, so the
                // wordmark keeps its proportions.
                BrandVector(
                    FOOTER_WORDMARK_PATHS,
                    Rect(140f, 671f, 260f, 681f),
                    Color(0xFFB4B4B4),
                    Modifier
                        .width(120.dp).height(10.dp)
                        .semantics { contentDescription = "Solana Mobile" },
                )
            }
            // This is composed after the Column in the same Box, so it draws on top and receives
            // touches first. Modifier order: the outer 15 dp padding keeps it off the card edge,
            // the 28 dp size and clickable set the touch area, and the inner 5.5 dp padding
            // shrinks the drawing to 17 dp.
            BrandVector(
                listOf("M339.467 285.167L337.833 283.533L344.367 277L337.833 270.467L339.467 268.833L346 275.367L352.533 268.833L354.167 270.467L347.633 277L354.167 283.533L352.533 285.167L346 278.633L339.467 285.167Z"),
                Rect(337.833f, 268.833f, 354.167f, 285.167f),
                foreground,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 15.dp, end = 15.dp)
                    .size(28.dp)
                    .clickable(
                        onClickLabel = "Close",
                        role = Role.Button,
                        onClick = onDismiss,
                    )
                    .padding(5.5.dp)
                    .semantics { contentDescription = "Close" },
            )
        }
    }
}

/** Logo mark with an arc rotating around it. */
@Composable
private fun Spinner(foreground: Color) {
    // The angle goes from 0 to 360 degrees in a straight line every 1400 ms, so at 700 ms it is
    // 180. With Restart and linear easing, 360 and 0 are the same angle, so the jump back does not
    // show.
    val rotation by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "arc",
    )
    // Both layers use this one rectangle, so the arc and the mark stay aligned.
    val viewBox = Rect(138f, 317f, 262f, 441f)
    // 124 dp matches the rectangle's 124-unit width and height, and the icon Box in Card has the
    // same height.
    Box(modifier = Modifier.size(124.dp)) {
        // This layer is not rotated, so the mark stays still while the arc turns.
        BrandVector(
            listOf("M184.119 390.802C184.603 394.026 186.08 396.661 188.575 398.71C191.324 400.978 194.886 402.114 199.253 402.114C203.08 402.114 206.175 401.311 208.534 399.699C208.882 399.46 209.416 399.067 209.499 398.984H209.505V409.051C206.396 410.205 202.947 410.781 199.149 410.781C194.18 410.781 189.822 409.898 186.048 408.144C182.28 406.39 179.344 403.895 177.26 400.677C175.343 397.733 174.26 394.411 174 390.714L184.119 390.802ZM187.187 359.694C186.147 361.05 185.63 362.623 185.63 364.711C185.63 366.799 186.277 368.414 187.559 369.542C188.84 370.679 190.564 371.57 192.711 372.223C194.866 372.884 197.917 373.564 201.858 374.278H201.947C206.013 374.993 209.512 375.92 212.438 377.057C215.365 378.196 217.777 379.951 219.661 382.34L219.644 382.331C221.527 384.72 222.473 387.85 222.473 391.729C222.473 393.988 222.089 396.109 221.318 398.087H210.318C211.488 396.67 212.079 394.907 212.079 392.816C212.079 390.726 211.414 389.061 210.106 387.809C208.789 386.557 207.056 385.629 204.9 385.029C202.745 384.43 199.606 383.751 195.486 382.975L195.035 382.886C191.146 382.233 187.768 381.306 184.895 380.107L184.892 380.104C182.019 378.915 179.703 377.125 177.943 374.736C176.175 372.356 175.301 369.253 175.301 365.435C175.301 363.394 175.61 361.481 176.222 359.694H187.187ZM197.642 347C201.947 347 206.134 347.82 209.659 349.462C213.188 351.101 215.972 353.396 218.004 356.349C219.823 358.988 220.875 361.95 221.161 365.236H210.977C210.389 362.561 209.019 360.37 206.878 358.675C204.43 356.735 201.347 355.767 197.642 355.767C193.936 355.767 191 356.541 188.854 358.094C188.548 358.311 188.265 358.546 188.003 358.793V348.55C190.917 347.516 194.131 347 197.642 347ZM188.003 358.796H188C188.001 358.795 188.002 358.794 188.003 358.793V358.796Z"),
            viewBox,
            foreground,
            Modifier.fillMaxSize(),
        )
        // graphicsLayer rotates around the layer's center by default. Because the layer fills the
        // Box, that center is the center of the shared rectangle. Only this layer reads rotation.
        BrandVector(
            listOf("M200 319C211.867 319 223.467 322.519 233.334 329.112C243.201 335.705 250.892 345.075 255.433 356.039C259.974 367.003 261.162 379.067 258.847 390.705C256.532 402.344 250.818 413.035 242.426 421.426C234.035 429.818 223.344 435.532 211.705 437.847C200.067 440.162 188.003 438.974 177.039 434.433C166.075 429.892 156.705 422.201 150.112 412.334C143.519 402.467 140 390.867 140 379"),
            viewBox,
            foreground,
            Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation },
            3.99911f,
        )
    }
}
