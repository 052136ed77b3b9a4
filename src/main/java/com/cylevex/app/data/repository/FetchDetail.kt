/*
 * Fetches a subject's detail JSON through MovieBoxInternalClient.get. Errors are not caught here
 * and reach the caller.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal suspend fun fetchDetail(subjectId: String): JsonObject =
    MovieBoxInternalClient.get("/wefeed-mobile-bff/subject-api/get", mapOf("subjectId" to subjectId))
