/*
 * Searches titles over an HTTP JSON endpoint as an extension of MovieRepository, running on the IO
 * dispatcher. h5Search gets a token from ensureH5Token, then calls executeH5Search. A null return
 * means the token was rejected, so it retries once with the flag set to true. Any exception
 * collapses to an empty list.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.repository.ensureH5Token as ensureH5TokenCookie
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MovieRepository.h5Search(cleanQuery: String, subjectType: Int): List<MediaItem> = withContext(Dispatchers.IO) {
    runCatching { 
        val validToken = ensureH5TokenCookie(false)
        val results = executeH5Search(cleanQuery, subjectType, validToken)
        if (results != null) return@runCatching results
        
        // A null result means the token was rejected; refresh it once and retry
        val refreshedToken = ensureH5TokenCookie(true)
        executeH5Search(cleanQuery, subjectType, refreshedToken) ?: emptyList()
    }.getOrElse { emptyList() } 
}

private suspend fun executeH5Search(cleanQuery: String, subjectType: Int, token: String?): List<MediaItem>? {
    // Gson encodes the query as a JSON string literal, so quotes or backslashes in it cannot break
    // the payload. Only the first page, up to 40 results, is requested.
    val payload = """{"keyword":${Gson().toJson(cleanQuery)},"page":1,"perPage":40,"subjectType":$subjectType}"""
    val req = Request.Builder()
        .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/search")
        .post(payload.toRequestBody("application/json;charset=UTF-8".toMediaType()))
        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36")
        .header("Referer", "https://moviebox.ph/")
        .header("Accept", "application/json")
        .header("x-client-info", "{\"timezone\":\"Asia/Calcutta\"}")
        .apply {
            // With a null or blank token, the request goes out without auth headers rather than
            // with an empty bearer value.
            if (!token.isNullOrBlank()) { 
                header("Authorization", "Bearer $token")
                header("Cookie", "token=$token")
            } 
        }
        .build()

    MovieBoxInternalClient.httpClient.newCall(req).execute().use { response ->
        val responseBody = response.body?.string().orEmpty()
        // Null, not empty, signals a 400, a 401 or an "invalid token" body so h5Search retries.
        // Any other failure returns an empty list and is not retried.
        if (response.code == 401 || response.code == 400 || responseBody.contains("invalid token", ignoreCase = true)) return null
        if (!response.isSuccessful) return emptyList()
        val json = JsonParser.parseString(responseBody)
        return MovieboxJsonParser.extractMediaList(json, "https://h5-api.aoneroom.com")
    }
}
