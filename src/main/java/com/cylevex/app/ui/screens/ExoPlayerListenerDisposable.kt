/*
 * Removes the watch listener from the player when the Compose effect is disposed, so old state
 * stops updating.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: WatchScreenListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
