/*
 * Gets the first page of 20 entries from ranking tab 1 across all categories as raw JSON; all
 * query values are strings, and a throwing call yields null.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal class RankingLoader {
    suspend operator fun invoke(): JsonObject? = runCatching {
        MovieBoxInternalClient.get(
            "/wefeed-mobile-bff/tab/ranking-list",
            mapOf("tabId" to "1", "categoryType" to "all", "page" to "1", "perPage" to "20"),
        )
    }.getOrNull()
}
