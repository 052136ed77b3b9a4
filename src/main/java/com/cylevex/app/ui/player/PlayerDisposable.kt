/*
 * Runs when the Compose effect leaves composition. It reports season, episode, position and
 * clamped duration through the save callback, then detaches the listener and releases the player.
 */
package com.cylevex.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast

class PlayerDisposable(
    private val onSaveProgress: (Int, Int, Long, Long) -> Unit,
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
    private val currentSeason: MutableIntState,
    private val currentEpisode: MutableIntState,
) : DisposableEffectResult {

    override fun dispose() {
        // Progress is read before release, while the player can still give its position and
        // duration.
        onSaveProgress(
            currentSeason.intValue,
            currentEpisode.intValue,
            exoPlayer.currentPosition,
            exoPlayer.duration.coerceAtLeast(0L),
        )
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
