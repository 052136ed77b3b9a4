/*
 * Client of the catalog mobile API (/wefeed-mobile-bff/...). Its base URL is the one ApiClient
 * holds, so the catalog server URL setting points every call here. get and post return the
 * reply's JSON object and throw on a failed request or a non-object reply. The shared OkHttp
 * client also carries the repository's requests to the fixed hosts.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.repository.fetchBanglaRankJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object MovieBoxInternalClient {
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val baseUrl: String get() = ApiClient.baseUrl

    /** Sent as the bearer token when non-blank, and the fallback for the web play requests. */
    @Volatile var bearerToken: String = ""

    suspend fun get(path: String, query: Map<String, String>): JsonObject = withContext(Dispatchers.IO) {
        val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        execute(Request.Builder().url(url).get())
    }

    suspend fun post(path: String, body: Map<String, Any>): JsonObject = withContext(Dispatchers.IO) {
        val json = Gson().toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())
        execute(Request.Builder().url(baseUrl.trimEnd('/') + path).post(json))
    }

    private fun execute(builder: Request.Builder): JsonObject {
        if (bearerToken.isNotBlank()) builder.header("Authorization", "Bearer $bearerToken")
        httpClient.newCall(builder.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} from ${resp.request.url}")
            return JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
        }
    }

    /** The token this client holds. */
    suspend fun initToken(): String = bearerToken

    /** True when the catalog server answers at all. */
    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            httpClient.newCall(Request.Builder().url(baseUrl).get().build()).execute().use { true }
        }.getOrDefault(false)
    }

    /** The ranking list of the Bangla page. */
    suspend fun fetchRankingList(): JsonObject? = fetchBanglaRankJson()

    /** Drops pooled connections, so the next request dials the server afresh. */
    fun tryGslbFailover() {
        httpClient.connectionPool.evictAll()
    }
}
