/*
 * Calls the same H5 home endpoint as the token lookup, but parses the body into a HomeFeed with
 * MovieboxJsonParser. It sends the same browser-style headers and no token.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Loads the H5 home feed; a failed or unsuccessful request yields null.
internal suspend fun fetchH5Home(): HomeFeed? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/home?host=moviebox.ph")
            .get()
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36")
            .header("Referer", "https://moviebox.ph/")
            .build()
        MovieBoxInternalClient.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            // A missing body becomes an empty string. A parse exception is caught by runCatching
            // and also yields null.
            val json = JsonParser.parseString(resp.body?.string().orEmpty())
            MovieboxJsonParser.parseHomeFeed(json, "https://h5-api.aoneroom.com")
        }
    }.getOrNull()
}
