/*
 * The watch page: an ExoPlayer on a SurfaceView plays the selected stream of watchState with its
 * headers from the start position, with play/pause, seek ±10 s, close and download, then the
 * episode chips and dubs of a series and the suggestions or, for a live channel, the other
 * channels. Each new stream gets its own player; when it leaves, WatchScreenDisposable saves the
 * progress and releases it. The first stream of the default quality is played, else the first one;
 * the captions go with it, the preferred language's selected and its cues shown at the bottom of the
 * video box; with "Off" or a language the title lacks, the text tracks are off. In picture-in-picture
 * only the video box shows.
 */
package com.cylevex.app.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.WatchUiState
import com.cylevex.app.util.rememberIsTv
import kotlinx.coroutines.delay

/**
 * Plays watchState's stream and lays out the controls and lists under the video. Each player is
 * tied to streamResponse, so its listeners, caption state and progress saving start and end with
 * that response. Switching quality after an error only changes selectedStream, which reloads the
 * same player.
 */
@Composable
fun WatchScreen(
    watchState: WatchUiState,
    liveChannels: List<LiveChannel>,
    autoPlayNext: Boolean,
    defaultQuality: String,
    preferredSubLang: String,
    isInPiPMode: Boolean,
    onSaveProgress: (Int, Int, Long, Long) -> Unit,
    onSwitchDubOrEpisode: (String, Int, Int, Long) -> Unit,
    onDownload: (String, String, Int, Int) -> Unit,
    onSelectSuggestion: (MediaItem) -> Unit,
    onSelectLiveChannel: (LiveChannel) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val isTv = rememberIsTv()
    val streamResponse = watchState.streamResponse
    // A title counts as live when its subjectId equals the id of any loaded channel. That decides
    // whether Download appears and which list is shown below.
    val isLiveWatch = liveChannels.any { it.id == watchState.subjectId }
    val isPlaying = remember { mutableStateOf(false) }
    // Keyed on streamResponse, so a new response clears the previous playback error.
    val playbackError = remember(streamResponse) { mutableStateOf<String?>(null) }
    val isBuffering = remember { mutableStateOf(false) }
    val totalDuration = remember { mutableLongStateOf(0L) }
    val internalAudioLangs = remember { mutableStateOf(emptyList<String>()) }
    // With defaultQuality "720p" and streams [1080p, 720p], 720p is chosen. With no match, 1080p
    // is chosen as the first stream. With no streams the value is null, and the load effect plays
    // nothing.
    val selectedStream = remember(streamResponse) { mutableStateOf<StreamSource?>(
        streamResponse.streams.firstOrNull { it.quality == defaultQuality } ?: streamResponse.streams.firstOrNull()
    ) }
    val seekDeltaSec = remember { mutableIntStateOf(0) }
    val pendingSeekTargetMs = remember { mutableLongStateOf(-1L) }
    val bannerFeedback = remember { mutableStateOf<String?>(null) }
    val seasonDropExpanded = remember { mutableStateOf(false) }
    // Keyed on watchState.season, so opening a different season resets the visible tab to it.
    val selectedSeasonTab = remember(watchState.season) { mutableIntStateOf(watchState.season) }

    // One player per resolved stream; its effects save progress, remove the listener and release it.
    val exoPlayer = remember(streamResponse) { ExoPlayer.Builder(context).build() }
    // The listener is keyed only on the player, so it keeps the autoPlayNext, watchState and
    // callback values captured when that player was created. It sees later changes only after a
    // new player is built.
    val listener = remember(exoPlayer) {
        WatchScreenListener(
            isPlaying, playbackError, exoPlayer, autoPlayNext, watchState, onSwitchDubOrEpisode,
            isBuffering, totalDuration, internalAudioLangs, streamResponse.streams, selectedStream,
        )
    }
    // The listener is added when the player is created. The returned ExoPlayerListenerDisposable
    // is the effect's disposal result.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        ExoPlayerListenerDisposable(exoPlayer, listener)
    }
    val captionText = remember(exoPlayer) { mutableStateOf("") }
    DisposableEffect(exoPlayer) {
        val cueListener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                // The texts of all current cues are joined by line breaks. Cues without text are
                // dropped, and an empty group clears the caption.
                captionText.value = cueGroup.cues.mapNotNull { it.text }.joinToString("\n")
            }
        }
        exoPlayer.addListener(cueListener)
        onDispose { exoPlayer.removeListener(cueListener) }
    }
    // The cast gives null when the context is not an Activity, and WatchScreenDisposable receives
    // that null.
    DisposableEffect(exoPlayer) { WatchScreenDisposable(context as? Activity, onSaveProgress, watchState, exoPlayer) }
    // The listener moves selectedStream to the next source on error, which reloads here.
    val stream = selectedStream.value
    // Keyed on player and stream, so a switch of selectedStream replaces the media source on the
    // same player and starts again from startPositionMs.
    LaunchedEffect(exoPlayer, stream) {
        if (stream == null) return@LaunchedEffect
        // Map plus lets a stream header override a response-wide header with the same name.
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(streamResponse.headers + stream.headers)
        // Format "vtt" maps to WebVTT and any other value to SubRip. The default flag compares the
        // caption's display name, not its code, ignoring case, so a preferred "english" matches
        // "English".
        val subtitles = streamResponse.captions.map { caption ->
            androidx.media3.common.MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.url))
                .setMimeType(if (caption.format == "vtt") MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(caption.code)
                .setLabel(caption.language)
                .setSelectionFlags(if (caption.language.equals(preferredSubLang, ignoreCase = true)) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        // With "Off" or no matching caption, preferred is null and text tracks are disabled.
        // Otherwise the preferred language becomes that caption's code.
        val preferred = subtitles.firstOrNull { it.selectionFlags == C.SELECTION_FLAG_DEFAULT }
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(preferred?.language)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, preferred == null).build()
        val source = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http))
            .createMediaSource(androidx.media3.common.MediaItem.Builder().setUri(stream.url).setSubtitleConfigurations(subtitles).build())
        // setMediaSource with a position seeks there before prepare, and playWhenReady starts
        // playback as soon as the player is ready.
        exoPlayer.setMediaSource(source, watchState.startPositionMs)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
    // Keyed on the banner text, so a new message restarts the 1.2 s timer. Two "+10s" taps in a
    // row don't change the key, so the timer isn't restarted. Clearing to null runs the effect
    // once more, and it clears again.
    LaunchedEffect(bannerFeedback.value) {
        delay(1200)
        bannerFeedback.value = null
        seekDeltaSec.intValue = 0
        pendingSeekTargetMs.longValue = -1L
    }
    // From position 4000 ms, seekBy(-10) targets -6000, which is raised to 0, and the banner reads
    // "-10s". Only the lower end is bounded here.
    val seekBy: (Int) -> Unit = { sec ->
        val target = (exoPlayer.currentPosition + sec * 1000L).coerceAtLeast(0L)
        exoPlayer.seekTo(target)
        seekDeltaSec.intValue = sec
        pendingSeekTargetMs.longValue = target
        bannerFeedback.value = if (sec < 0) "-${-sec}s" else "+${sec}s"
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            // The update block attaches the player to the surface on each update of the view.
            AndroidView(factory = { SurfaceView(it) }, update = { exoPlayer.setVideoSurfaceView(it) }, modifier = Modifier.fillMaxSize())
            if (isBuffering.value || watchState.isLoading) CircularProgressIndicator(color = Color.White)
            // The seek overlay takes priority over the banner while seekDeltaSec is non-zero. The
            // banner timer resets it to 0.
            if (seekDeltaSec.intValue != 0) SeekControlsContent(seekDeltaSec, pendingSeekTargetMs)()
            else if (bannerFeedback.value != null) BannerFeedbackText(bannerFeedback)()
            // Captions and the playback error both sit at the bottom centre of the video box, so
            // they can overlap.
            if (captionText.value.isNotEmpty()) {
                Text(captionText.value, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp))
            }
            playbackError.value?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp)) }
        }
        // In picture-in-picture the Column lambda returns here, so only the video box is composed.
        if (isInPiPMode) return@Column
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose) { Text("Close", color = Color.White) }
            IconButton(onClick = { seekBy(-10) }, modifier = Modifier.semantics { contentDescription = "Rewind 10 seconds" }) { Rewind10Icon(isTv)() }
            // The banner reads playWhenReady after the toggle. Pausing sets it false and shows
            // "Paused". A tap while buffering with playWhenReady already true calls play and shows
            // "Playing".
            IconButton(
                onClick = {
                    if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                    bannerFeedback.value = if (exoPlayer.playWhenReady) "Playing" else "Paused"
                },
                modifier = Modifier.semantics { contentDescription = if (isPlaying.value) "Pause" else "Play" },
            ) { PlayPauseIcon(isTv, isPlaying)() }
            IconButton(onClick = { seekBy(10) }) { Icon(Icons.Default.Forward10, "Forward 10 seconds", tint = Color.White) }
            Text(watchState.title, color = Color.White, modifier = Modifier.weight(1f))
            // Live channels get no Download button.
            if (!isLiveWatch) {
                TextButton(onClick = { onDownload(watchState.subjectId, watchState.title, watchState.season, watchState.episode) }) {
                    Text("Download", color = Color.White)
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            val detail = watchState.detail
            // The active season is the one matching the selected tab, otherwise the first season.
            // It is null when there are no seasons, and then no episode section is shown.
            val activeSeason = detail?.seasons?.let { s -> s.firstOrNull { it.seasonNumber == selectedSeasonTab.intValue } ?: s.firstOrNull() }
            if (detail != null && activeSeason != null) {
                item { with(EpisodesHeader(seasonDropExpanded, activeSeason, detail, selectedSeasonTab)) { invoke() } }
                item { EpisodeRow(activeSeason, watchState, onSwitchDubOrEpisode).invoke(this) }
            }
            if (detail != null && detail.dubs.isNotEmpty()) {
                item {
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        detail.dubs.forEach { dub ->
                            TextButton(onClick = { onSwitchDubOrEpisode(dub.subjectId, watchState.season, watchState.episode, exoPlayer.currentPosition) }) {
                                // The dub whose subjectId matches the playing one is shown in the
                                // accent colour.
                                Text(dub.langName, color = if (dub.subjectId == watchState.subjectId) ClickSubColors.red else Color.White)
                            }
                        }
                    }
                }
            }
            item { SectionHeader(isLiveWatch).invoke(this) }
            if (isLiveWatch) {
                // The lazy-list keys must be unique, so two channels with the same id, or two
                // suggestions with the same subjectId, cannot both be listed.
                items(liveChannels, key = { it.id }) { ch ->
                    TextButton(onClick = LiveChannelSelectAction(onSelectLiveChannel, ch)) { Text(ch.name, color = Color.White) }
                }
            } else {
                items(watchState.suggestions, key = { it.subjectId }) { item ->
                    TextButton(onClick = SuggestionSelectAction(onSelectSuggestion, item)) { Text(item.title, color = Color.White) }
                }
            }
        }
    }
}
