/*
 * Loads 20 items of tab 2, sorted by RECOMMEND, through the repository's filter call.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal class RecMoviesLoader(private val repository: MovieRepository) {
    suspend operator fun invoke(): List<MediaItem> =
        repository.fetchH5Filter(tabId = 2, sort = "RECOMMEND", perPage = 20)
}
