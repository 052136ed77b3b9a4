/*
 * Bundles everything needed to record a download into a callback that takes a StreamResponse. When
 * it is invoked, it forwards the captured fields and the delivered stream to
 * downloadStreamResponse, in constructor order.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse

private class DownloadStreamCallback(
    val viewModel: MainViewModel,
    val subjectId: String,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String,
    val mediaType: MediaType,
    val season: Int,
    val episode: Int,
    val downloadId: Long,
) : (StreamResponse) -> Unit {
    override fun invoke(stream: StreamResponse) {
        viewModel.downloadStreamResponse(
            subjectId, title, posterUrl, backdropUrl, mediaType, season, episode, downloadId, stream
        )
    }
}
