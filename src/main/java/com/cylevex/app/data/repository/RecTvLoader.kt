/*
 * Loads 20 items of tab 5, sorted by RECOMMEND, through the repository's filter call.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal class RecTvLoader(private val repository: MovieRepository) {
    suspend operator fun invoke(): List<MediaItem> =
        repository.fetchH5Filter(tabId = 5, sort = "RECOMMEND", perPage = 20)
}
