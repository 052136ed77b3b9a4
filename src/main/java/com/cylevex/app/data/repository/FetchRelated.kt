/*
 * Uses the same call shape as the detail fetch but against the related endpoint. Unlike the detail
 * fetch, anything thrown becomes null.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

// Related items are optional; any failure yields null.
internal suspend fun fetchRelated(subjectId: String): JsonObject? = runCatching {
    MovieBoxInternalClient.get("/wefeed-mobile-bff/subject-api/related", mapOf("subjectId" to subjectId))
}.getOrNull()
