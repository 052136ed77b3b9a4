/*
 * Same flow as searchV1 but against the v2 search path. Only an exception from the post is turned
 * into an empty list; a parse failure still throws to the caller.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser

internal suspend fun searchV2(payload: Map<String, Any>, baseUrl: String): List<MediaItem> {
    val root = runCatching { 
        MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/search/v2", payload) 
    }.getOrElse { return emptyList() }
    return MovieboxJsonParser.extractMediaList(root, baseUrl)
}
