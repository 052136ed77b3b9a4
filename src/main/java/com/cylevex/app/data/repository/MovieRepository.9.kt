package com.cylevex.app.data.repository

import android.util.Base64
import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.data.model.StreamSource
import com.google.gson.JsonObject

// Helpers that pull streams and seasons out of JSON payloads, build stream sources,
// and classify stream URLs.
class MovieRepository {

    private fun extractStreamArray(data: JsonObject?): List<JsonObject> {
        if (data == null) return emptyList()
        val arr = data.getAsJsonArray("streams")
            ?: data.getAsJsonArray("streamList")
            ?: return emptyList()
        return arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
    }

    internal fun parseInternalSeasons(root: JsonObject): List<SeasonInfo> {
        val data = root.getAsJsonObject("data") ?: root
        val seasonsArr = data.getAsJsonArray("seasons")
            ?: data.getAsJsonArray("seasonList")
            ?: return emptyList()
        return seasonsArr.mapIndexedNotNull { idx, el ->
            if (!el.isJsonObject) return@mapIndexedNotNull null
            val sObj = el.asJsonObject
            val seNum = sObj.get("se")?.takeIf { it.isJsonPrimitive }?.asInt
                ?: sObj.get("seasonNumber")?.takeIf { it.isJsonPrimitive }?.asInt
                ?: (idx + 1)
            val maxEp = sObj.get("maxEp")?.takeIf { it.isJsonPrimitive }?.asInt
                ?: sObj.get("episode_count")?.takeIf { it.isJsonPrimitive }?.asInt
                ?: 0
            val episodes = mutableListOf<EpisodeInfo>()
            // "allEp" is a comma-separated list of episode numbers
            val allEpEl = sObj.get("allEp")
            if (allEpEl != null && allEpEl.isJsonPrimitive && allEpEl.asJsonPrimitive.isString) {
                allEpEl.asString.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                    .forEach { epNum ->
                        episodes.add(EpisodeInfo(seNum, epNum, "Episode $epNum"))
                    }
            }
            // Without an explicit list, number episodes 1..maxEp
            if (episodes.isEmpty() && maxEp > 0) {
                for (epNum in 1..maxEp) {
                    episodes.add(EpisodeInfo(seNum, epNum, "Episode $epNum"))
                }
            }
            if (episodes.isNotEmpty()) SeasonInfo(seNum, episodes.size, episodes) else null
        }
    }

    private fun buildStreamSource(
        url: String,
        quality: String,
        cookie: String,
        sourceLabel: String = "Mobile CDN",
        size: String = ""
    ): StreamSource {
        val lower = url.lowercase()
        val format = when {
            ".m3u8" in lower -> "hls"
            ".mpd" in lower -> "dash"
            else -> "mp4"
        }
        val headers = mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Mobile Safari/537.36",
            "Referer" to "https://123moviesfree.club/",
            "Origin" to "https://123moviesfree.club"
        )
        // Signed URLs carry their own auth; otherwise attach the cookie, naming a bare value
        val effectiveCookie = if (!lower.contains("sign=") && cookie.isNotBlank()) {
            val formatted = if (!cookie.contains("signCookie=") && !cookie.contains("=")) {
                "signCookie=$cookie"
            } else {
                cookie
            }
            headers["Cookie"] = formatted
            formatted
        } else {
            null
        }
        return StreamSource(quality, url, format, size, sourceLabel, headers, effectiveCookie)
    }

    // Decodes the URL-safe base64 URL prefix from an edge-cache cookie into a DASH manifest URL
    private fun extractPolicyResource(signCookie: String?): String? {
        if (signCookie.isNullOrBlank()) return null
        val edgeMatch = Regex("Edge-Cache-Cookie=urlprefix=([^:;\\s]+)").find(signCookie)
            ?: return null
        return runCatching {
            val b64 = edgeMatch.groupValues[1].replace("-", "+").replace("_", "/")
            val decoded = String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8).trimEnd('/')
            "$decoded/index.mpd"
        }.getOrNull()
    }

    // Recognizes placeholder clips served instead of the real stream
    private fun isTrapClip(url: String): Boolean {
        val lower = url.lowercase()
        return "notice.mp4" in lower ||
            ("macdn.aoneroom.com" in lower && "/other/" in lower) ||
            "1c7de0bd3393702d9191801f15f88f8d" in lower ||
            "9a0461bc39da389663bf3dbb17091d3f" in lower ||
            "80da52722ee7de7a4303290af6783424" in lower ||
            "b164fbfb4347792950bdfbfb563d39d9" in lower
    }

    private fun streamPriority(url: String): Int {
        val lower = url.lowercase()
        return when {
            "h265" in lower || "x265" in lower || "hev1" in lower -> 10
            ".mp4" in lower -> 0
            ".m3u8" in lower -> 1
            else -> 5
        }
    }

    private fun normalizeQuality(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.all { it.isDigit() } && trimmed.isNotEmpty()) "${trimmed}p" else trimmed
    }

    private fun JsonObject.str(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonPrimitive && !el.isJsonNull) {
            return el.asString.takeIf { it.isNotBlank() && it != "null" }
        }
        return null
    }

    private data class IptvStreamEntry(
        val url: String,
        val userAgent: String,
        val referrer: String
    )
}
