/*
 * Undoes a watch screen's full-screen setup when its Compose effect is disposed: it unlocks
 * orientation, shows the system bars again, reports season, episode, position and duration, then
 * releases the player.
 */
package com.cylevex.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.cylevex.app.ui.viewmodel.WatchUiState

class WatchScreenDisposable(
    private val activity: Activity?,
    private val onSaveProgress: (Int, Int, Long, Long) -> Unit,
    private val watchState: WatchUiState,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.let { win ->
            WindowInsetsControllerCompat(win, win.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
        // Runs before release so the player still reports its position; an unknown duration, which
        // ExoPlayer gives as a negative value, is sent as 0.
        onSaveProgress(
            watchState.season,
            watchState.episode,
            exoPlayer.currentPosition,
            exoPlayer.duration.coerceAtLeast(0L)
        )
        exoPlayer.release()
    }
}
