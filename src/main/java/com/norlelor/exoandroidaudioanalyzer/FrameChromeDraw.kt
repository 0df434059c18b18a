/*
 * Draws decorative chrome over a canvas: four corner brackets inset from the edges, plus a short
 * bar centred near the bottom. It is a stateless function object, so it can be passed wherever a
 * DrawScope lambda is expected.
 */
package com.norlelor.exoandroidaudioanalyzer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object FrameChromeDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val color = Color(0x552DCBFF)
            // Inset and arm length are converted from dp so the frame scales with density, while
            // stroke widths stay in raw pixels.
            val inset = 18.dp.toPx()
            val length = 74.dp.toPx()
            // Draws an L-shaped corner bracket pointing in the given directions.
            fun corner(x: Float, y: Float, dx: Float, dy: Float) {
                drawLine(color, Offset(x, y), Offset(x + dx * length, y), 4f, StrokeCap.Round)
                drawLine(color, Offset(x, y), Offset(x, y + dy * length), 4f, StrokeCap.Round)
            }
            corner(inset, inset, 1f, 1f)
            // The signs of dx and dy turn each arm inward; this top-right corner uses -1, so its
            // horizontal arm runs left.
            corner(size.width - inset, inset, -1f, 1f)
            corner(inset, size.height - inset, 1f, -1f)
            corner(size.width - inset, size.height - inset, -1f, -1f)
            // The bar spans 42% to 58% of the width, 10 px above the bottom inset line.
            drawLine(
                Color(0x669DEB5B),
                Offset(size.width * 0.42f, size.height - inset - 10f),
                Offset(size.width * 0.58f, size.height - inset - 10f),
                strokeWidth = 5f,
                cap = StrokeCap.Round,
            )
        }
    }

}
