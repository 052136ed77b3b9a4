/*
 * Shows an episode number as "Ep N" in white 13sp text, bold when isCurrentEp is true and medium
 * weight otherwise.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.EpisodeInfo

// ============================================================================
// EPISODE LABEL — "Ep N" with bolder weight if it's the current episode
// ============================================================================
class EpisodeLabel(private val ep: EpisodeInfo, private val isCurrentEp: Boolean) {
    /**
     * Calling the instance draws the label: EpisodeLabel(ep, true)() with episodeNumber 5 renders
     * a bold "Ep 5".
     */
    @Composable
    operator fun invoke() {
        Text(
            "Ep ${ep.episodeNumber}",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = if (isCurrentEp) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
