/*
 * Holds a playback screen's state as one immutable value: what is playing, its stream and start
 * position, plus optional detail and suggestions.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse

/**
 * Identity, artwork, mediaType and streamResponse have no defaults, so every instance must supply
 * them.
 */
data class WatchUiState(
    val subjectId: String,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String,
    val mediaType: MediaType,
    val season: Int = 0,
    val episode: Int = 0,
    val startPositionMs: Long = 0L,
    val streamResponse: StreamResponse,
    val detail: MediaDetail? = null,
    val suggestions: List<MediaItem> = emptyList(),
    val isFullscreen: Boolean = false,
    val isLoading: Boolean = false
)
