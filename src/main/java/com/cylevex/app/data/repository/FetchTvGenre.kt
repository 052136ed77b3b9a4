/*
 * Posts a TV genre-top request for page 1 with 20 items, and any exception becomes null.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal suspend fun fetchTvGenre(): JsonObject? = runCatching {
    MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/genre-top", mapOf("type" to "tv", "page" to 1, "perPage" to 20))
}.getOrNull()
