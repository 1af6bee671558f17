package com.talletec.seekerconnect.compose

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Draws SVG path data with the [viewport] mapped onto the composable's size: filled, or stroked
 * [strokeWidth] viewport units wide.
 */
@Composable
internal fun BrandVector(
    pathData: List<String>,
    viewport: Rect,
    color: Color,
    modifier: Modifier,
    strokeWidth: Float? = null,
) {
    val paths = remember(pathData) { pathData.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier) {
        // Scale about the origin after moving the viewport's corner there, so the viewport fills
        // the canvas and a stroke width scales with it.
        withTransform({
            scale(size.width / viewport.width, size.height / viewport.height, Offset.Zero)
            translate(-viewport.left, -viewport.top)
        }) {
            paths.forEach { drawPath(it, color, style = strokeWidth?.let { width -> Stroke(width) } ?: Fill) }
        }
    }
}
