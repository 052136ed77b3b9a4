/*
 * Wraps a play callback as a no-argument function, so a control can start one fixed episode.
 */
package com.cylevex.app.ui.screens

import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.MediaDetail

/** Starts playback of [ep] of [detail]. */
class PlayEpisodeAction(
    private val onPlayMovieOrEpisode: (MediaDetail, Int, Int) -> Unit,
    private val detail: MediaDetail,
    private val ep: EpisodeInfo,
) : () -> Unit {
    override fun invoke() {
        // Season and episode numbers are read from ep on each call and passed with detail.
        onPlayMovieOrEpisode(detail, ep.seasonNumber, ep.episodeNumber)
    }
}
