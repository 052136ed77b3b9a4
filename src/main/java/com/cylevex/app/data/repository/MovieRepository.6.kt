/*
 * Fetches three public IPTV-Org JSON feeds over the shared HTTP client, joins them by channel id
 * and produces a sorted list of playable live channels, which it caches in memory. Streams are
 * read first into a per-channel map. Logos are read second into a map limited to ids that have a
 * stream, and channel metadata is read last, so each later phase depends on the maps built before
 * it. A volatile cache read plus a mutex give double-checked loading: only one coroutine downloads
 * at a time, and waiting callers reuse its result unless they force a refresh.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads the live TV channel list from the IPTV-Org streams, logos and channels feeds,
 * caching the sorted result.
 */
class MovieRepository {

    /**
     * Holds the last sorted list from a load that produced at least one channel, so a failed
     * refresh leaves the previous list in place. Volatile makes the write at the end of a load
     * visible to the lock-free read in the fast path.
     */
    @Volatile private var cachedLiveChannels: List<LiveChannel>? = null

    /**
     * Serialises downloads: a second caller suspends here until the first finishes, then normally
     * finds the cache filled when it re-checks inside the lock.
     */
    private val liveTvMutex = Mutex()
    /**
     * runCatching wraps the whole load, so HTTP errors, parse errors and the empty-list error all
     * come back as Result.failure. With forceRefresh true both cache checks are skipped, and every
     * such caller downloads again, one after another.
     */
    suspend fun loadLiveTvChannels(forceRefresh: Boolean = false): Result<List<LiveChannel>> = runCatching {
        // Fast path without taking the lock
        if (!forceRefresh) {
            cachedLiveChannels?.takeIf { it.isNotEmpty() }?.let { return@runCatching it }
        }
        liveTvMutex.withLock {
            if (!forceRefresh) {
                // Re-check under the lock: if another coroutine finished loading while this one
                // waited, its list is returned without a second download.
                cachedLiveChannels?.takeIf { it.isNotEmpty() }?.let { return@withLock it }
            }
            // The blocking execute calls and the parsing run on the IO dispatcher, which keeps
            // them off the caller's thread.
            withContext(Dispatchers.IO) {
                // Use streaming JSON parser — never loads full response into heap.
                //
                // streams.json schema:
                //   [{channel: "id", url: "https://...", user_agent: "...", referrer: "..."}]
                //
                // logos.json schema:
                //   [{channel: "id", url: "https://...", in_use: true/false, ...}]
                val countryMap  = HashMap<String, String>(260)
                val categoryMap = HashMap<String, String>(40)

                // Phase 1: stream-parse streams.json
                val streamsMap = HashMap<String, IptvStreamEntry>(10_000)
                val streamsUrl = "https://iptv-org.github.io/api/streams.json"
                val streamsReq = Request.Builder().url(streamsUrl).get()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 15)").build()
                // A non-success status aborts the whole load, because no channel can be built
                // without streams.
                MovieBoxInternalClient.httpClient.newCall(streamsReq).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code} from $streamsUrl")
                    // A response with no body returns early from use and leaves streamsMap empty.
                    // Every channel is then skipped in phase 3, and the load fails with the
                    // empty-list error.
                    JsonReader(resp.body?.byteStream()?.reader(Charsets.UTF_8) ?: return@use).use { reader ->
                        reader.isLenient = true
                        // A top-level value that is not an array is skipped and treated like an
                        // empty feed. Array elements that are not objects are skipped one by one
                        // in the loop.
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@use }
                        reader.beginArray()
                        while (reader.hasNext()) {
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                            reader.beginObject()
                            var channel: String? = null
                            var rawUrl: String? = null
                            // user_agent and referrer default to empty, which later means the
                            // matching header is not sent.
                            var ua = ""
                            var ref = ""
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "channel" -> channel = reader.nextStringOrNull()
                                    "url"     -> rawUrl  = reader.nextStringOrNull()
                                    "user_agent" -> ua   = reader.nextStringOrNull().orEmpty()
                                    "referrer"   -> ref  = reader.nextStringOrNull().orEmpty()
                                    else         -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Prefer an https stream over an http one for the same channel
                            if (!channel.isNullOrBlank() && !rawUrl.isNullOrBlank() &&
                                (rawUrl.startsWith("http://", true) || rawUrl.startsWith("https://", true))) {
                                val p = streamsMap[channel]
                                if (p == null || (!p.url.startsWith("https://", true) &&
                                                  rawUrl.startsWith("https://", true))) {
                                    streamsMap[channel] = IptvStreamEntry(rawUrl, ua, ref)
                                }
                            }
                        }
                        reader.endArray()
                    }
                }

                // Phase 2: stream-parse logos.json; logos are optional, so a failure here is ignored
                val logoMap = HashMap<String, String>(8_000)
                val logosUrl = "https://iptv-org.github.io/api/logos.json"
                // Errors here, including a non-success status, are caught and dropped, so a
                // missing logos feed only yields channels with empty logo URLs.
                runCatching {
                    val logosReq = Request.Builder().url(logosUrl).get()
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 15)").build()
                    MovieBoxInternalClient.httpClient.newCall(logosReq).execute().use { resp ->
                        if (!resp.isSuccessful) error("HTTP ${resp.code} from $logosUrl")
                        JsonReader(resp.body?.byteStream()?.reader(Charsets.UTF_8) ?: return@use).use { reader ->
                            reader.isLenient = true
                            if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@use }
                            reader.beginArray()
                            while (reader.hasNext()) {
                                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                                reader.beginObject()
                                var channel: String? = null
                                var rawUrl: String? = null
                                // A logo entry without an in_use field counts as in use.
                                var inUse = true
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "channel" -> channel = reader.nextStringOrNull()
                                        "url"     -> rawUrl  = reader.nextStringOrNull()
                                        "in_use"  -> inUse   = reader.nextBooleanOrFalse()
                                        else      -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                // Logos are kept only for channels that have a stream. An in-use
                                // logo always overwrites, and a logo not in use is stored only
                                // when the channel has none yet. With entries unused X, in-use Y,
                                // unused Z, the map ends with Y.
                                if (!channel.isNullOrBlank() && !rawUrl.isNullOrBlank() &&
                                    channel in streamsMap &&
                                    (inUse || channel !in logoMap)) {
                                    logoMap[channel] = rawUrl
                                }
                            }
                            reader.endArray()
                        }
                    }
                }

                // Build the channel list from the streams and logos maps plus channel metadata.
                val channels = ArrayList<LiveChannel>(8_000)

                // Phase 3: stream-parse channels.json
                val channelsUrl = "https://iptv-org.github.io/api/channels.json"
                val channelsReq = Request.Builder().url(channelsUrl).get()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 15)").build()
                MovieBoxInternalClient.httpClient.newCall(channelsReq).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code} from $channelsUrl")
                    JsonReader(resp.body?.byteStream()?.reader(Charsets.UTF_8) ?: return@use).use { reader ->
                        reader.isLenient = true
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return@use }
                        reader.beginArray()
                        while (reader.hasNext()) {
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                            reader.beginObject()
                            var id = ""
                            var name = ""
                            var country = ""
                            // Only the first non-blank category is kept, and it decides the
                            // category label below.
                            var categoriesFirst = ""
                            var isNsfw = false
                            var closed: String? = null
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id"         -> id   = reader.nextStringOrNull().orEmpty()
                                    "name"       -> name = reader.nextStringOrNull().orEmpty()
                                    "country"    -> country = reader.nextStringOrNull().orEmpty()
                                    "closed"     -> closed = reader.nextStringOrNull()
                                    "is_nsfw"    -> isNsfw = reader.nextBooleanOrFalse()
                                    "categories" -> {
                                        // just grab the first non-blank category string
                                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                            reader.beginArray()
                                            while (reader.hasNext()) {
                                                val cat = reader.nextStringOrNull()
                                                if (categoriesFirst.isBlank() && !cat.isNullOrBlank()) categoriesFirst = cat
                                            }
                                            reader.endArray()
                                        } else reader.skipValue()
                                    }
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Skip NSFW/closed channels; streamsMap lookup first for early exit.
                            val stream = streamsMap[id] ?: continue
                            if (name.isBlank() || isNsfw || !closed.isNullOrBlank()) continue
                            val countryCode = country.uppercase()
                            // The country is upper-cased for the lookup. When no name is found the
                            // raw value is used, and a blank country becomes International.
                            val countryName = countryMap[countryCode] ?: country.ifBlank { "International" }
                            // The category lookup uses the lower-cased first category. Otherwise
                            // its first letter is capitalised, so news becomes News, and a channel
                            // with no category is labelled General.
                            val categoryName = categoryMap[categoriesFirst.lowercase()]
                                ?: categoriesFirst.replaceFirstChar { it.uppercase() }.ifBlank { "General" }
                            // Only non-blank values become headers, so a stream with neither value
                            // yields an empty map. The referrer is sent under the standard HTTP
                            // header name Referer.
                            val headers = buildMap {
                                if (stream.userAgent.isNotBlank()) put("User-Agent", stream.userAgent)
                                if (stream.referrer.isNotBlank()) put("Referer", stream.referrer)
                            }
                            channels.add(LiveChannel(
                                id = id, name = name, logoUrl = logoMap[id].orEmpty(),
                                streamUrl = stream.url, category = categoryName,
                                country = countryName, headers = headers
                            ))
                        }
                        reader.endArray()
                    }
                }

                // Throwing here keeps an empty list out of the cache and turns into a failed
                // Result.
                if (channels.isEmpty()) error("Could not load Live TV channels from IPTV-Org API")

                // Countries listed here sort first, in this order. Every other country gets 99 and
                // falls after them.
                val priority = mapOf(
                    "Bangladesh" to 0, "India" to 1, "Pakistan" to 2,
                    "United Kingdom" to 3, "United States" to 4
                )
                // Sort order is priority rank, then country name ignoring case, then channels with
                // a logo before those without, then channel name ignoring case. For example, an
                // unlisted Albania sorts after all United States channels. Within one country, a
                // logo-less Alpha sits after a Zeta that has a logo.
                channels
                    .sortedWith(
                        compareBy<LiveChannel> { priority[it.country] ?: 99 }
                            .thenBy { it.country.lowercase() }
                            .thenBy { if (it.logoUrl.isBlank()) 1 else 0 }
                            .thenBy { it.name.lowercase() }
                    )
                    .also { cachedLiveChannels = it }
            }
        }
    }

}
