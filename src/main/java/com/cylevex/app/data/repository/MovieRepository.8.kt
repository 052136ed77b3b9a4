package com.cylevex.app.data.repository

import android.util.Log
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.model.SubtitleTrack
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// getStream collects playable streams and subtitle tracks for a subject from the web endpoints and
// the mobile API, and falls back to alternate dubs when nothing is found.
// Members used here and declared elsewhere in the class:
//   suspend fun ensureH5Token(forceRefresh: Boolean): String?
//   private fun extractStreamArray(data: JsonObject?): List<JsonObject>
//   private fun buildStreamSource(url: String, quality: String, cookie: String, sourceLabel: String = ..., size: String = ...): StreamSource
//   private fun extractPolicyResource(signCookie: String): String?
//   private fun isTrapClip(url: String): Boolean
//   private fun streamPriority(url: String): Int
//   private fun normalizeQuality(raw: String): String
//   private fun str(json: JsonObject, key: String): String?
class MovieRepository {

    companion object {
        private const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Mobile Safari/537.36"
    }

    suspend fun getStream(subjectId: String, season: Int, episode: Int): Result<StreamResponse> =
        runCatching {
            val detail = runCatching {
                MovieBoxInternalClient.get(
                    "/wefeed-mobile-bff/subject-api/get",
                    mapOf("subjectId" to subjectId)
                )
            }.getOrNull()
            val data = detail?.getAsJsonObject("data")

            val subjectType = data?.get("subjectType")
                ?.takeIf { it.isJsonPrimitive }?.asInt
                ?: data?.get("type")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1
            val isMovie = subjectType == 1 && season <= 0

            val params = buildMap {
                put("subjectId", subjectId)
                if (!isMovie) {
                    put("se", (if (season > 0) season else 1).toString())
                    put("ep", (if (episode > 0) episode else 1).toString())
                }
            }

            val streams = mutableListOf<StreamSource>()
            var firstStreamId: String? = null
            val detailUrl = data?.let { str(it, "detailUrl") }.orEmpty()
            val detailPath = data?.let { str(it, "detailPath") } ?: detailUrl.substringAfterLast("/", "")
            val safeSubjectId = subjectId
            val seValue = if (isMovie) 0 else if (season > 0) season else 1
            val epValue = if (isMovie) 0 else if (episode > 0) episode else 1

            val h5Domains = listOf(
                "https://h5-api.aoneroom.com",
                "https://123moviesfree.club",
                "https://movie-box.co",
                "https://movieboxonline.net"
            )

            withContext(Dispatchers.IO) {
                val h5Token = ensureH5Token(false)
                for (domain in h5Domains) {
                    val playUrl = buildString {
                        append(domain).append("/wefeed-h5api-bff/subject/play")
                        append("?subjectId=").append(safeSubjectId)
                        append("&se=").append(seValue)
                        append("&ep=").append(epValue)
                        append("&detailPath=").append(detailPath)
                        append("&streamSignType=1")
                        append("&supportCodecs%5Bh264%5D=1")
                        append("&supportCodecs%5Bhevc%5D=0")
                    }
                    val referer = "$domain/movies/$detailPath?id=$safeSubjectId&type=/movie/detail&detailSe=&detailEp=&lang=en"

                    val webRes = runCatching {
                        val reqBuilder = Request.Builder()
                            .url(playUrl)
                            .get()
                            .header("User-Agent", MOBILE_UA)
                            .header("Referer", referer)
                            .header("Accept", "application/json")
                            .header("x-client-info", "{\"timezone\":\"Asia/Dhaka\"}")
                            .header("x-request-lang", "en")
                            .header("x-vip-restrict", "0")
                            .header("x-no-high-risk-restrict", "0")
                            .header("x-source", "moviebox")
                            .header("Authorization", "Bearer ${h5Token ?: MovieBoxInternalClient.bearerToken}")

                        if (!h5Token.isNullOrBlank()) {
                            reqBuilder.header("Cookie", "token=$h5Token")
                        }

                        val req = reqBuilder.build()
                        MovieBoxInternalClient.httpClient.newCall(req).execute().use { resp ->
                            val bodyText = resp.body?.string() ?: ""
                            Log.e("MovieBoxAPI", "WEB H5 $domain -> HTTP ${resp.code}, len=${bodyText.length}, body=${bodyText.take(240)}")
                            if (resp.isSuccessful) JsonParser.parseString(bodyText).asJsonObject else null
                        }
                    }.getOrNull()

                    val webData = webRes?.getAsJsonObject("data")
                    if (webData != null) {
                        // Parse MP4 streams
                        webData.getAsJsonArray("streams")?.forEach { el ->
                            if (!el.isJsonObject) return@forEach
                            val o = el.asJsonObject
                            val url = str(o, "url") ?: return@forEach
                            if (isTrapClip(url)) return@forEach
                            if (firstStreamId == null) firstStreamId = str(o, "id")
                            val q = normalizeQuality(str(o, "resolutions") ?: str(o, "quality") ?: "Auto")
                            val sizeStr = str(o, "size")?.let { s -> (s.toLongOrNull()?.let { it / (1024 * 1024) }?.let { "$it MB" }) ?: "" } ?: ""
                            val cookie = str(o, "signCookie")
                            streams.add(buildStreamSource(url, q, cookie ?: "", sourceLabel = "Web CDN MP4", size = sizeStr))
                        }
                        // Parse HLS streams
                        webData.getAsJsonArray("hls")?.forEach { el ->
                            if (!el.isJsonObject) return@forEach
                            val o = el.asJsonObject
                            val url = str(o, "url") ?: return@forEach
                            if (isTrapClip(url)) return@forEach
                            if (firstStreamId == null) firstStreamId = str(o, "id")
                            val q = normalizeQuality(str(o, "resolutions") ?: str(o, "quality") ?: "HLS")
                            val cookie = str(o, "signCookie")
                            streams.add(buildStreamSource(url, q, cookie ?: "", sourceLabel = "HLS Stream"))
                        }
                        // Parse DASH streams
                        webData.getAsJsonArray("dash")?.forEach { el ->
                            if (!el.isJsonObject) return@forEach
                            val o = el.asJsonObject
                            val rawUrl = str(o, "url")
                            val cookie = str(o, "signCookie") ?: ""
                            val actualUrl = extractPolicyResource(cookie) ?: rawUrl ?: return@forEach
                            if (isTrapClip(actualUrl)) return@forEach
                            if (firstStreamId == null) firstStreamId = str(o, "id")
                            streams.add(buildStreamSource(actualUrl, "Adaptive", cookie, sourceLabel = "DASH Adaptive"))
                        }

                        if (streams.isNotEmpty()) break
                    }
                }
            }
            var playData: JsonObject? = null

            if (streams.isEmpty()) {
                var playRes: JsonObject? = null
                var rawStreams: List<JsonObject>

                // 1. Try play-info v2
                playRes = runCatching {
                    MovieBoxInternalClient.get("/wefeed-mobile-bff/subject-api/play-info/v2", params)
                }.getOrNull()
                playData = playRes?.getAsJsonObject("data")
                rawStreams = extractStreamArray(playData)

                if (rawStreams.isEmpty()) {
                    // 2. Fall back to play-info v1
                    playRes = runCatching {
                        MovieBoxInternalClient.get("/wefeed-mobile-bff/subject-api/play-info", params)
                    }.getOrNull()
                    playData = playRes?.getAsJsonObject("data")
                    rawStreams = extractStreamArray(playData)
                }

                val defaultSignCookie = playRes?.let { str(it, "signCookie") }
                    ?: playData?.let { str(it, "signCookie") }
                    ?: MovieBoxInternalClient.bearerToken

                // ── Parse streams ──
                rawStreams.forEach { s ->
                    val url = str(s, "url") ?: return@forEach
                    val sid = str(s, "id") ?: ""
                    val cookie = str(s, "signCookie") ?: defaultSignCookie
                    val q = normalizeQuality(
                        str(s, "resolutions")
                            ?: str(s, "resolution")
                            ?: str(s, "quality")
                            ?: "Auto"
                    )
                    if (isTrapClip(url)) return@forEach
                    if (firstStreamId == null && sid.isNotEmpty()) firstStreamId = sid
                    streams.add(buildStreamSource(url, q, cookie))
                }

                // If streams are still empty, try alternative dubs
                if (streams.isEmpty() && data != null) {
                    val dubsArray = data.getAsJsonArray("dubs")
                    val altIds = mutableListOf<String>()
                    if (dubsArray != null) {
                        dubsArray.forEach { el ->
                            if (!el.isJsonObject) return@forEach
                            val dObj = el.asJsonObject
                            val dubId = str(dObj, "subjectId")
                            if (!dubId.isNullOrBlank() && dubId != subjectId) altIds.add(dubId)
                        }
                    }
                    // Try up to three alternate dubs
                    for (altId in altIds.take(3)) {
                        val altRes = runCatching { getStream(altId, season, episode).getOrNull() }.getOrNull()
                        if (altRes != null && altRes.streams.isNotEmpty()) {
                            return@runCatching altRes
                        }
                    }
                }
            }

            // Deduplicate by URL and order by stream priority.
            val streamsSorted = streams
                .distinctBy { it.url }
                .sortedBy { streamPriority(it.url) }

            // ── Subtitles from play data ──
            val subtitles = mutableListOf<SubtitleTrack>()
            playData?.getAsJsonArray("subTitleList")?.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val s = el.asJsonObject
                val url = str(s, "url") ?: return@forEach
                val lang = str(s, "lanName") ?: str(s, "language") ?: "English"
                val code = str(s, "lan") ?: lang.take(2).lowercase()
                val format = if (url.contains(".vtt", ignoreCase = true)) "vtt" else "srt"
                subtitles.add(SubtitleTrack(lang, code, url, format))
            }

            // ── Fallback: stream-specific captions ──
            val fid = firstStreamId
            if (subtitles.isEmpty() && fid != null) {
                runCatching {
                    val capRes = MovieBoxInternalClient.get(
                        "/wefeed-mobile-bff/subject-api/get-stream-captions",
                        mapOf("subjectId" to subjectId, "streamId" to fid)
                    )
                    val capData = capRes.getAsJsonObject("data")
                    val captionArray = capData?.getAsJsonArray("extCaptions")
                        ?: capData?.getAsJsonArray("captions")
                    captionArray?.forEach { el ->
                        if (!el.isJsonObject) return@forEach
                        val s = el.asJsonObject
                        val url = str(s, "url") ?: return@forEach
                        val lang = str(s, "lanName") ?: str(s, "language") ?: "English"
                        val code = str(s, "lan") ?: lang.take(2).lowercase()
                        val format = if (url.contains(".vtt", ignoreCase = true)) "vtt" else "srt"
                        subtitles.add(SubtitleTrack(lang, code, url, format))
                    }
                }
            }

            // ── Fallback: ext-captions endpoint ──
            if (subtitles.isEmpty()) {
                runCatching {
                    val extRes = MovieBoxInternalClient.get(
                        "/wefeed-mobile-bff/subject-api/get-ext-captions",
                        mapOf(
                            "subjectId" to subjectId,
                            "resourceId" to (firstStreamId ?: "0"),
                            "episode" to epValue.toString()
                        )
                    )
                    val extData = extRes.getAsJsonObject("data")
                    val captionArray = extData?.getAsJsonArray("extCaptions")
                        ?: extData?.getAsJsonArray("captions")
                    captionArray?.forEach { el ->
                        if (!el.isJsonObject) return@forEach
                        val s = el.asJsonObject
                        val url = str(s, "url") ?: return@forEach
                        val lang = str(s, "lanName") ?: str(s, "language") ?: "English"
                        val code = str(s, "lan") ?: lang.take(2).lowercase()
                        val format = if (url.contains(".vtt", ignoreCase = true)) "vtt" else "srt"
                        subtitles.add(SubtitleTrack(lang, code, url, format))
                    }
                }
            }

            // Drop tracks whose URL contains the excluded id, then deduplicate by URL
            val finalSubtitles = subtitles
                .filterNot { it.url.contains("aa348f2541d13ffe", ignoreCase = true) }
                .distinctBy { it.url }

            StreamResponse(
                subjectId = subjectId,
                title     = data?.let { str(it, "title") } ?: "",
                streams   = streamsSorted,
                subtitles = finalSubtitles,
                headers   = mapOf(
                    "User-Agent" to MOBILE_UA,
                    "Referer" to "https://123moviesfree.club/",
                    "Origin" to "https://123moviesfree.club"
                )
            )
        }

}
