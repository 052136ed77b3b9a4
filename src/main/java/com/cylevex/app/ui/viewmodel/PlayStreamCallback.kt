/*
 * Binds a playback request's subject, episode, Context and display fields into a callback that
 * takes a StreamResponse. Each call passes them, together with the stream, to playStreamResponse.
 * The callback keeps a reference to the Context for as long as it exists.
 */
package com.cylevex.app.ui.viewmodel

import android.content.Context
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse

private class PlayStreamCallback(
    val viewModel: MainViewModel,
    val subjectId: String,
    val season: Int,
    val episode: Int,
    val context: Context,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String,
    val mediaType: MediaType,
) : (StreamResponse) -> Unit {
    override fun invoke(stream: StreamResponse) {
        viewModel.playStreamResponse(subjectId, season, episode, context, title, posterUrl, backdropUrl, mediaType, stream)
    }
}
