/*
 * Posts a JSON filter for one tab to the H5 API and turns the reply into MediaItem values through
 * MovieboxJsonParser. Only the first page is requested, and country and year are fixed to ALL.
 * Every failure path ends in an empty list.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Posts the filter payload to the H5 BFF; any failure yields an empty list.
internal suspend fun fetchH5Filter(tabId: Int, sort: String, genre: String, language: String, perPage: Int): List<MediaItem> = withContext(Dispatchers.IO) {
    runCatching {
        // sort, genre and language go into the filter as given, with no checks here.
        val filter = JsonObject().apply {
            addProperty("sort", sort)
            addProperty("genre", genre)
            addProperty("country", "ALL")
            addProperty("year", "ALL")
            addProperty("language", language)
        }
        val payload = JsonObject().apply {
            addProperty("tabId", tabId)
            add("filter", filter)
            // The page is always 1, so perPage alone caps how many items can come back. For
            // example, perPage 20 gives at most the first 20 matches.
            addProperty("page", 1)
            addProperty("perPage", perPage)
        }.toString()
        val req = Request.Builder()
            .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/filter")
            .post(payload.toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36")
            .header("Referer", "https://moviebox.ph/")
            .header("Accept", "application/json")
            .build()
        MovieBoxInternalClient.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext emptyList()
            // A missing body is read as an empty string. If that or any other text fails to parse,
            // runCatching turns the error into an empty list.
            val text = resp.body?.string().orEmpty()
            MovieboxJsonParser.extractMediaList(JsonParser.parseString(text), "https://h5-api.aoneroom.com")
        }
    }.getOrDefault(emptyList())
}
