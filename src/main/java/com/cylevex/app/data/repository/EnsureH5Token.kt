/*
 * Gets the H5 API token by requesting the H5 home page and reading its Set-Cookie headers, then
 * stores it in the repository's cachedH5Token. The cache is checked once outside h5TokenMutex and
 * again inside it, so callers that arrive together send only one request.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.remote.MovieBoxInternalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

// Pull the token cookie from the H5 home response and cache it; the first match wins.
internal suspend fun MovieRepository.ensureH5Token(forceRefresh: Boolean = false): String? = withContext(Dispatchers.IO) {
    // Fast path without locking. forceRefresh always skips it.
    if (!forceRefresh && !cachedH5Token.isNullOrBlank()) return@withContext cachedH5Token
    h5TokenMutex.withLock {
        // A caller that waited while another coroutine fetched the token returns that token here
        // instead of sending a second request.
        if (!forceRefresh && !cachedH5Token.isNullOrBlank()) return@withContext cachedH5Token
        // Network and read failures are swallowed, and the earlier cache value stays untouched.
        runCatching {
            val req = Request.Builder()
                .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/home?host=moviebox.ph")
                .get()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36")
                .header("Referer", "https://moviebox.ph/")
                .build()
            MovieBoxInternalClient.httpClient.newCall(req).execute().use { resp ->
                for (ck in resp.headers("Set-Cookie")) {
                    val m = Regex("token=([^;\\s]+)").find(ck)
                    if (m != null) { cachedH5Token = m.groupValues[1]; break }
                }
            }
        }
        // With forceRefresh, a failed request or a response with no token cookie returns the old
        // token, or null if there never was one.
        cachedH5Token
    }
}
