/*
 * Requests season info for one subject from the internal API. Any exception from the call becomes
 * null instead.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal suspend fun fetchSeasonsJson(subjectId: String): JsonObject? {
    return runCatching {
        MovieBoxInternalClient.get(
            "/wefeed-mobile-bff/subject-api/season-info",
            mapOf("subjectId" to subjectId)
        )
    }.getOrNull()
}
