package com.talletec.seekerconnect.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A Seeker button: a Seeker-mark glyph followed by a label, at a fixed 56dp
 * height and 16dp corner radius. It fills the available width up to 368dp.
 *
 * @param variant the lockup's label — see [SeekerConnectButtonVariant]. Defaults
 *   to [SeekerConnectButtonVariant.CONNECT].
 */
@Composable
fun SeekerConnectButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: SeekerConnectButtonVariant = SeekerConnectButtonVariant.CONNECT,
    enabled: Boolean = true,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    // The colors swap with the theme: white fill on dark, black fill on light, with the label and
    // glyph in the opposite color.
    val background = if (darkTheme) Color.White else Color.Black
    val foreground = if (darkTheme) Color.Black else Color.White

    // widthIn comes before fillMaxWidth, so the fill stops at 368dp. In a 400dp parent the button
    // is 368dp wide; in a 300dp parent it is 300dp. The disabled colors are the same pair at 0.4
    // alpha, matching the glyph.
    Button(
        onClick = onClick,
        modifier = modifier
            .widthIn(max = 368.dp)
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = background,
            contentColor = foreground,
            disabledContainerColor = background.copy(alpha = 0.4f),
            disabledContentColor = foreground.copy(alpha = 0.4f),
        ),
    ) {
        // The glyph uses the foreground color, dimmed to 0.4 alpha when disabled.
        BrandVector(
            pathData = S_GLYPH_MONO_PATHS,
            viewport = Rect(88.4f, 449f, 106.6f, 473f),
            color = if (enabled) foreground else foreground.copy(alpha = 0.4f),
            modifier = Modifier
                .padding(end = 19.dp)
                .size(width = 18.2.dp, height = 24.dp),
        )
        // The glyph's 19dp end padding sets the gap before this label.
        Text(
            text = variant.label,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
