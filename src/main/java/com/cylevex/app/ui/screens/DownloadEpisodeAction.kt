/*
 * Wraps a download callback as a no-argument function, so a control can download one fixed
 * episode.
 */
package com.cylevex.app.ui.screens

import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.MediaDetail

/** Starts the download of [ep] of [detail]. */
class DownloadEpisodeAction(
    private val onDownload: (MediaDetail, Int, Int) -> Unit,
    private val detail: MediaDetail,
    private val ep: EpisodeInfo,
) : () -> Unit {
    override fun invoke() {
        // Season and episode numbers are read from ep on each call and passed with detail.
        onDownload(detail, ep.seasonNumber, ep.episodeNumber)
    }
}
