/*
 * Draws a white play or pause icon that matches the current playing state and fills its parent
 * inside 12dp of padding.
 */
package com.cylevex.app.ui.player

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayPauseIcon(isPlaying: MutableState<Boolean>) {
    // Reading isPlaying.value here makes the icon recompose whenever that state changes. Pause
    // shows while playing and PlayArrow while stopped.
    val icon = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow
    Icon(
        imageVector = icon,
        contentDescription = "Play/Pause",
        modifier = Modifier
            .padding(12.dp)
            .fillMaxSize(),
        tint = Color.White,
    )
}
