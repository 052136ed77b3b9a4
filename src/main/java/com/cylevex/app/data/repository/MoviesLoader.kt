/*
 * Posts for the first page of 20 top titles with type movie and returns the raw JSON, or null if
 * the call throws.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal class MoviesLoader {
    suspend operator fun invoke(): JsonObject? = runCatching {
        MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/genre-top", mapOf("type" to "movie", "page" to 1, "perPage" to 20))
    }.getOrNull()
}
