/*
 * Draws the fixed rewind-ten-seconds icon in white. It has no state; the only choice it makes is
 * its size, which depends on whether the screen is a TV.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class Rewind10Icon(
    private val isTv: Boolean
) {
    @Composable
    operator fun invoke() {
        // The size is 24 dp on TV and 20 dp elsewhere, which keeps it 4 dp smaller than the
        // play/pause icon in both cases.
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = "Rewind 10s",
            tint = Color.White,
            modifier = Modifier.size(if (isTv) 24.dp else 20.dp)
        )
    }
}
