/*
 * Maps the repository's H5 home and filter calls onto the H5 web API requests in FetchH5Home.kt
 * and FetchH5Filter.kt. Those requests use the fixed H5 host, so baseUrl is not read.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.MediaItem

object H5FeedMapper {
    /** A failed home request gives an empty feed. */
    suspend fun fetchHome(baseUrl: String): HomeFeed =
        fetchH5Home() ?: HomeFeed(emptyList(), emptyList())

    /** Reads tabId, sort, genre, language and perPage from [params]; the year bounds are not sent. */
    suspend fun fetchFilter(params: Map<String, Any>, baseUrl: String): List<MediaItem> =
        fetchH5Filter(
            params["tabId"] as Int,
            params["sort"] as String,
            params["genre"] as String,
            params["language"] as String,
            params["perPage"] as Int
        )
}
