/*
 * Sends one request to the shop API on the IO dispatcher and returns the response body as a JSON
 * object. The route goes in the "r" query parameter, and authToken and guestPass add headers only
 * when they are non-blank. A non-null postBody turns the GET into a JSON POST. HTTP failures,
 * unparseable bodies and an "ok" field that is not true all surface as ClickSubShopException.
 */
package com.cylevex.app.data.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ClickSubShopClient.call(
    route: String,
    query: Map<String, String>,
    postBody: Map<String, String>?,
): JsonObject = withContext(Dispatchers.IO) {
    val urlBuilder = "https://api.example/api.php".toHttpUrl().newBuilder().addQueryParameter("r", route)
    for ((k, v) in query) {
        // Empty values are skipped, so a key mapped to "" adds no parameter.
        if (v.isNotEmpty()) urlBuilder.addQueryParameter(k, v)
    }
    val reqBuilder = Request.Builder()
        .url(urlBuilder.build())
        .header("X-C18-Client", "app")
        .header("Accept", "application/json")
        .header("User-Agent", "ClickSub-Android/2.0.0")
    if (authToken.isNotBlank()) {
        reqBuilder.header("Authorization", "Bearer $authToken")
    }
    if (guestPass.isNotBlank()) {
        reqBuilder.header("X-C18-Pass", guestPass)
    }
    if (postBody != null) {
        reqBuilder.post(gson.toJson(postBody).toRequestBody(jsonMediaType))
    } else {
        reqBuilder.get()
    }
    val response = httpClient.newCall(reqBuilder.build()).execute()
    val raw = response.body?.string().orEmpty()
    // Parse failures and non-object bodies give null instead of throwing, so an error body can
    // still supply a message.
    val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    if (!response.isSuccessful) {
        // Prefers a non-blank "error", then a non-blank "message", else falls back to text such as
        // "Server error (503)".
        val apiMsg = json?.str("error")?.takeIf { it.isNotBlank() }
            ?: json?.str("message")?.takeIf { it.isNotBlank() }
            ?: "Server error (${response.code})"
        throw ClickSubShopException(response.code, apiMsg, json)
    }
    if (json == null) {
        throw ClickSubShopException(response.code, "Invalid server response")
    }
    // An "ok" field counts as success when it is the string "true" or a true boolean
    val okRaw = json.str("ok")
    val isOk = json.has("ok") && (okRaw == "true" || json.bool("ok"))
    // Bodies without an "ok" field pass unchecked.
    if (json.has("ok") && !isOk) {
        val err = json.str("error")?.takeIf { it.isNotBlank() }
            ?: json.str("message")?.takeIf { it.isNotBlank() }
            ?: "Request failed"
        throw ClickSubShopException(response.code, err, json)
    }
    return@withContext json
}
