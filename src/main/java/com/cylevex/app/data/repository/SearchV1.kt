/*
 * Posts the payload to the mobile search path and parses the result against baseUrl. A failing
 * post yields an empty list, but parser exceptions still propagate.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser

internal suspend fun searchV1(payload: Map<String, Any>, baseUrl: String): List<MediaItem> {
    val root = runCatching { 
        MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/search", payload) 
    }.getOrElse { return emptyList() }
    return MovieboxJsonParser.extractMediaList(root, baseUrl)
}
