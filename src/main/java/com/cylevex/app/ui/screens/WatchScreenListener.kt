/*
 * Copies ExoPlayer callbacks into Compose state holders: playing, buffering, duration, error text,
 * embedded audio languages and the selected stream. When a TV episode ends, it asks the caller to
 * switch to the next episode. When playback fails, it first moves the selection to the next stream
 * source and only shows an error once the list runs out. The class keeps no state of its own;
 * everything it reads or writes lives in the holders passed in.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.ui.viewmodel.WatchUiState

class WatchScreenListener(
    private val isPlayingState: MutableState<Boolean>,
    private val playbackErrorState: MutableState<String?>,
    private val exoPlayer: ExoPlayer,
    private val autoPlayNext: Boolean,
    private val watchState: WatchUiState,
    private val onSwitchDubOrEpisode: (String, Int, Int, Long) -> Unit,
    private val isBufferingState: MutableState<Boolean>,
    private val totalDurationState: MutableLongState,
    private val internalAudioLangsState: MutableState<List<String>>,
    private val streams: List<StreamSource>,
    private val selectedStreamState: MutableState<StreamSource?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        // Any earlier error message is cleared once playback runs, so a stream that recovers hides
        // the error.
        if (isPlaying) playbackErrorState.value = null
    }

    override fun onPlaybackStateChanged(state: Int) {
        isBufferingState.value = state == Player.STATE_BUFFERING
        when (state) {
            Player.STATE_READY -> {
                playbackErrorState.value = null
                // When the duration is unknown, the player reports a negative value
                // (C.TIME_UNSET), and coercing turns it into 0.
                totalDurationState.longValue = exoPlayer.duration.coerceAtLeast(0L)
            }
            Player.STATE_ENDED -> {
                // Advance to the next episode unless the current season is known to be finished.
                if (autoPlayNext && watchState.mediaType == MediaType.TV_SERIES) {
                    // The season is null when detail or its season list is missing or no season
                    // number matches, and in that case the next branch always advances.
                    val season = watchState.detail?.seasons?.firstOrNull { it.seasonNumber == watchState.season }
                    val nextEp = watchState.episode + 1
                    // Example: episode 12 of a 12-episode season gives nextEp 13, which is more
                    // than 12, so nothing switches.
                    if (season == null || nextEp <= season.episodeCount) {
                        // A season of 0 or below is sent as 1, and the next episode always starts
                        // at position 0.
                        onSwitchDubOrEpisode(watchState.subjectId, watchState.season.coerceAtLeast(1), nextEp, 0L)
                    }
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val langs = mutableListOf<String>()
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val lang = group.getTrackFormat(i).language
                    if (!lang.isNullOrBlank()) langs += lang
                }
            }
        }
        // distinct keeps the order in which languages were first seen, so en, ja, en becomes en,
        // ja.
        internalAudioLangsState.value = langs.distinct()
    }

    override fun onPlayerError(error: PlaybackException) {
        isBufferingState.value = false
        // Fall back to the next stream source before reporting an error.
        val current = selectedStreamState.value
        // Streams are matched by URL, and when none matches the index is -1, so no fallback
        // happens.
        val currentIndex = streams.indexOfFirst { it.url == current?.url }
        // Example: with 3 streams, index 1 moves on to stream 2, while index 2 has no next stream
        // and reports the error.
        val nextStream = if (currentIndex >= 0 && currentIndex + 1 < streams.size) {
            streams[currentIndex + 1]
        } else {
            null
        }
        if (nextStream != null) {
            // Only the selection changes here and the error state is left as it was, so the
            // fallback shows no message.
            selectedStreamState.value = nextStream
        } else {
            // When the exception has no localized message, the text falls back to its error code
            // name.
            playbackErrorState.value = error.localizedMessage ?: "Playback failed (${error.errorCodeName})"
        }
    }
}
