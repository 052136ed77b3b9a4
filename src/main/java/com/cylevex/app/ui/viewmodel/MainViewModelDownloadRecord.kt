/*
 * Records a download that has just started as a DownloadedItem and upserts it into preferences
 * with status DOWNLOADING and progress 0.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamSource

internal suspend fun MainViewModel.saveDownloadRecord(
    subjectId: String,
    season: Int,
    episode: Int,
    title: String,
    posterUrl: String,
    backdropUrl: String,
    mediaType: MediaType,
    source: StreamSource,
    downloadId: Long,
) {
    // Only titles with a positive season and a positive episode get a suffix. For example, "Show"
    // with season 2 and episode 5 becomes "Show (S2:E5)", while season 0 keeps the bare title.
    val item = DownloadedItem(
        subjectId = subjectId,
        title = if (season > 0 && episode > 0) {
            "$title (S$season:E$episode)"
        } else {
            title
        },
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        mediaType = mediaType,
        season = season,
        episode = episode,
        quality = source.quality,
        downloadId = downloadId,
        status = "DOWNLOADING",
        progressPercent = 0,
    )
    prefs.upsertDownload(item)
}
