/*
 * Defines two composable icon lambdas, an upward arrow and a settings gear, both 28 dp with their
 * own fixed colour tint, passed around as values for use as button content.
 */
package com.norlelor.exoandroidaudioanalyzer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it and any spoken
 * label has to come from the enclosing element.
 */
internal val loadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.ArrowUpward,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color(0xFFB7FF71)
    )
}

internal val analyzeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Settings,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color(0xFF8BE1FF)
    )
}
