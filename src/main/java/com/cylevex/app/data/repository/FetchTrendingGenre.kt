/*
 * Requests the first page of 20 trending genre-top entries through the internal client.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

/**
 * Any thrown failure becomes null.
 */
internal suspend fun fetchTrendingGenre(): JsonObject? = runCatching {
    MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/genre-top", mapOf("type" to "trending", "page" to 1, "perPage" to 20))
}.getOrNull()
