/*
 * Paints 170 dots scaled to the canvas size, producing the same pattern on every redraw.
 */
package com.norlelor.exoandroidaudioanalyzer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object StarfieldDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Star positions, sizes and colors are derived deterministically from the index.
            for (i in 0 until 170) {
                // The multipliers scatter indexes over 100 steps; i = 3 puts a dot at 19% of the
                // width and 28% of the height.
                val x = ((i * 73) % 100) / 100f * size.width
                val y = ((i * 37 + 17) % 100) / 100f * size.height
                // Checks run in order, so i = 55, divisible by both 11 and 5, gets the 3f radius.
                val radius = when {
                    i % 11 == 0 -> 3f
                    i % 5 == 0 -> 1.9f
                    else -> 1.15f
                }
                val color = when {
                    i % 13 == 0 -> Color(0x889DEB5B)
                    i % 7 == 0 -> Color(0x7756C7FF)
                    else -> Color(0x88EAF7FF)
                }
                drawCircle(color, radius, Offset(x, y))
            }
        }
    }

}
