/*
 * Draws the play/pause button icon, chosen from the shared playing state and sized for TV or
 * non-TV screens. Reading the state during composition redraws the icon whenever playback starts
 * or stops.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PlayPauseIcon(
    private val isTv: Boolean,
    private val isPlaying: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The icon shows the action a press would take, not the current state. While playing it
        // shows Pause; otherwise it shows PlayArrow. Its size is 28 dp on TV and 24 dp elsewhere.
        Icon(
            imageVector = if (readIsPlaying(isPlaying)) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play/Pause",
            tint = Color.White,
            modifier = Modifier.size(if (isTv) 28.dp else 24.dp)
        )
    }
}
