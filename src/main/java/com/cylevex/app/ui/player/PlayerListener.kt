/*
 * Turns ExoPlayer callbacks into Compose state: playing, buffering, duration and error values are
 * written as the player reports changes. On a player error it tries the next stream in the
 * response list by changing the selected stream, and shows an error message only when no next
 * stream exists. The state holders are passed in, so whoever created them sees each update.
 */
package com.cylevex.app.ui.player

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import kotlin.ranges.coerceAtLeast

class PlayerListener internal constructor(
    private val isPlaying: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val exoPlayer: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val totalDuration: MutableLongState,
    private val streamResponse: MutableState<StreamResponse>,
    private val selectedStream: MutableState<StreamSource?>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (playing) {
            // A successful start clears any error left by an earlier failure.
            playbackError.value = null
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // 2 = buffering, 3 = ready
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        Log.e("MovieBoxAPI", "PLAYER STATE: state=" + playbackState + " duration=" + exoPlayer.duration)
        if (playbackState == Player.STATE_READY) {
            playbackError.value = null
            // ExoPlayer reports an unknown duration as a negative value, so it is clamped to 0.
            totalDuration.longValue = exoPlayer.duration.coerceAtLeast(0L)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        // Streams are matched by URL. If nothing is selected or the URL isn't in the list, the
        // index is -1 and there is no fallback. With 3 streams and index 2, index 3 is not below
        // 3, so the error is shown.
        val currentIdx = streamResponse.value.streams.indexOfFirst { it.url == selectedStream.value?.url }
        // Fall back to the next stream in the list, if there is one
        val streamSourceOrNull = if (currentIdx >= 0 && currentIdx + 1 < streamResponse.value.streams.size) {
            streamResponse.value.streams[currentIdx + 1]
        } else {
            null
        }
        if (streamSourceOrNull != null) {
            // The error is not shown here; only the selection changes.
            selectedStream.value = streamSourceOrNull
            return
        }
        // Falls back to the error code name when there is no localized message.
        playbackError.value = error.localizedMessage ?: ("Stream playback error (" + error.errorCodeName + ")")
    }
}
