/*
 * Posts for the first page of 20 daily movie recommendations and returns the raw JSON, or null if
 * the call throws.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal class DailyLoader {
    suspend operator fun invoke(): JsonObject? = runCatching {
        MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/daily-movie-rec", mapOf("page" to 1, "pageSize" to 20))
    }.getOrNull()
}
