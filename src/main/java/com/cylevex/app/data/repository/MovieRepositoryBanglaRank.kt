/*
 * Fetches page one of the ranking list, twenty per page, for a fixed tab and category from the
 * internal API. Returns null if the call throws.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject

internal suspend fun fetchBanglaRankJson(): JsonObject? {
    return runCatching {
        MovieBoxInternalClient.get(
            "/wefeed-mobile-bff/tab/ranking-list",
            mapOf("tabId" to "0", "categoryType" to "6144409817256968824", "page" to "1", "perPage" to "20")
        )
    }.getOrNull()
}
