/*
 * Turns loosely shaped JSON from a media catalogue API into the app's model objects for the home
 * feed, search lists, title detail, seasons, streams and captions. Each public entry point first
 * strips an optional object-valued data wrapper. It then probes lists of alias keys in priority
 * order through small JsonObject extension helpers, so the first key holding a usable value wins.
 * Missing fields fall back to empty strings, empty lists or fixed labels. Relative image, stream
 * and caption paths are joined to the caller's baseUrl, and the object keeps no state between
 * calls.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.DubTrack
import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.model.SubtitleTrack
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * MovieboxJsonParser — tolerant parser for MovieBox HTTP API responses.
 *
 * Handles the variety of JSON shapes, nesting levels and key aliases found in the
 * responses (e.g. `data.subjectList`, `data.operatingList[].subjects[]`, `data.subject`).
 */
object MovieboxJsonParser {

    // ====================================================================== //
    // HOME FEED
    // ====================================================================== //

    fun parseHomeFeed(root: JsonElement, baseUrl: String): HomeFeed {
        // A non-object root yields an empty object, so every lookup below finds nothing and the
        // feed can still be built from the recursive fallback.
        val data = unwrapData(root) ?: JsonObject()
        val sections = mutableListOf<HomeSection>()
        val banners = mutableListOf<MediaItem>()

        // 1) Dedicated banners / hero sections
        val bannerArray = data.firstArray("banners", "banner", "featured", "hero", "slider", "operatingList")
        // The first alias holding an array supplies the banners. Because operatingList is also an
        // alias here, a response without dedicated banner keys has its section entries parsed as
        // banners too. Each entry yields an item only when it, or its subject or info child,
        // carries an id.
        bannerArray?.let { banners.addAll(parseMediaList(it, baseUrl)) }

        // 2) Operating list / categories (each with nested subjects)
        val operating = data.firstArray("operatingList", "sections", "rows", "categories", "homeList", "lists")
        // Each section entry may hold a nested banner block and a list of items; entries that are
        // not objects are skipped without stopping the loop.
        operating?.forEach { section ->
            val sectionObj = section.asObjOrNull() ?: return@forEach
            
            // Extract banners from the nested banner object if present
            val bannerObj = sectionObj.getAsJsonObjectOrNull("banner")
            val nestedBanners = bannerObj?.firstArray("items")
            nestedBanners?.forEach { b ->
                val bObj = b.asObjOrNull() ?: return@forEach
                // Banner items either wrap the media fields in a subject object or carry them
                // directly.
                val subject = bObj.getAsJsonObjectOrNull("subject") ?: bObj
                val item = parseMediaItem(subject, baseUrl)
                if (item != null) {
                    // The banner's own image.url replaces the item's backdrop when present;
                    // otherwise the already resolved backdrop is passed through resolveUrl again,
                    // and an absolute URL comes back unchanged.
                    banners.add(item.copy(backdropUrl = resolveUrl(bObj.nestedString("image", "url") ?: item.backdropUrl, baseUrl)))
                }
            }

            // Sections without any title alias are labelled Featured.
            val title = sectionObj.firstString("title", "name", "heading", "category") ?: "Featured"
            val items = sectionObj.firstArray("subjects", "items", "list", "results", "movies", "banners")
            if (items != null) {
                val list = parseMediaList(items, baseUrl)
                // Empty sections are dropped. A section counts as top ten when its title contains
                // top or trending in any letter case, so Top Picks and TRENDING both qualify.
                if (list.isNotEmpty()) sections.add(HomeSection(title, list, isTopTen = title.contains("top", true) || title.contains("trending", true)))
            }
        }

        // 3) If none of the above produced sections, fall back to subject-like objects found anywhere
        val direct = extractMediaList(root, baseUrl)
        // The recursive walk always runs, because its result feeds both the section fallback here
        // and the banner fallback below.
        if (sections.isEmpty() && direct.isNotEmpty()) {
            sections.add(HomeSection("Trending Now", direct, isTopTen = true))
        }

        // Ensure hero banners fall back to first section item if empty
        if (banners.isEmpty()) {
            // Up to five banners come from the first section, or from the recursive results when
            // no section exists; both may be empty, leaving the feed without banners.
            val fallback = sections.firstOrNull()?.items?.take(5) ?: direct.take(5)
            banners.addAll(fallback)
        }

        return HomeFeed(heroItems = banners, sections = sections)
    }

    // ====================================================================== //
    // SEARCH / LIST EXTRACTION
    // ====================================================================== //

    /**
     * Universal "find every subject-like object anywhere in the tree" extractor.
     */
    fun extractMediaList(root: JsonElement, baseUrl: String): List<MediaItem> {
        // Items are collected in walk order, and distinctBy keeps the first item seen for each
        // subjectId. An item found both at top level and inside a nested list therefore appears
        // once, at its first position.
        val out = mutableListOf<MediaItem>()
        collectMediaItemsRecursive(root, baseUrl, out, depth = 0)
        return out.distinctBy { it.subjectId }
    }

    private fun collectMediaItemsRecursive(
        el: JsonElement?,
        baseUrl: String,
        out: MutableList<MediaItem>,
        depth: Int
    ) {
        // The depth cap of 10 bounds recursion on deeply nested trees; anything deeper is ignored
        // rather than raising an error.
        if (el == null || depth > 10) return
        when {
            el.isJsonArray -> {
                // Descend into every array element
                val arr = el.asJsonArray
                arr.forEach { collectMediaItemsRecursive(it, baseUrl, out, depth + 1) }
            }
            el.isJsonObject -> {
                val obj = el.asJsonObject
                // Does this object itself look like a subject?
                val subject = obj.getAsJsonObjectOrNull("subject") ?: obj.getAsJsonObjectOrNull("info") ?: obj
                val hasTitle = subject.firstString("title", "name", "subjectName", "subject_name", "showTitle") != null
                val hasId = subject.firstString("subject_id", "subjectId", "id") != null
                // Requiring a title as well as an id is stricter than parseMediaItem, which needs
                // only an id, so objects carrying just an id are not collected.
                if (hasId && hasTitle) {
                    parseMediaItem(subject, baseUrl)?.let { out.add(it) }
                }
                // Descend into common container keys
                listOf("data", "items", "results", "result", "subjects", "list", "movies", "series", "movie", "tv", "subjectList", "suggestions", "hits", "trending", "operatingList", "banners", "banner", "customData", "sections", "pager", "records", "rows", "resources", "exact")
                    .forEach { k ->
                        val child = obj[k] ?: return@forEach
                        // Only the listed container keys are followed, and only when they hold an
                        // array or object. Other keys, including subject and info, are not
                        // descended, so an item's own nested fields are never scanned as separate
                        // items.
                        if (child.isJsonArray || child.isJsonObject) collectMediaItemsRecursive(child, baseUrl, out, depth + 1)
                    }
            }
        }
    }

    /** Parse every object of the array, unwrapping a nested `subject` or `info` object. */
    private fun parseMediaList(array: JsonArray, baseUrl: String): List<MediaItem> =
        array.mapNotNull { el ->
            val raw = el.asObjOrNull() ?: return@mapNotNull null
            // Uses the same subject-then-info unwrapping as the recursive walk but without the
            // title check, so any element with an id yields an item.
            val obj = raw.getAsJsonObjectOrNull("subject") ?: raw.getAsJsonObjectOrNull("info") ?: raw
            parseMediaItem(obj, baseUrl)
        }

    // ====================================================================== //
    // SINGLE MEDIA ITEM
    // ====================================================================== //

    /** Normalize one MediaItem JSON object regardless of key aliases used by upstream. */
    fun parseMediaItem(obj: JsonObject, baseUrl: String): MediaItem? {
        // An id is the only required field; without one the object yields null and callers drop
        // it.
        val id = obj.firstString("subject_id", "subjectId", "id") ?: return null
        // The title aliases include the search-style keys keyword and label before defaulting to
        // Untitled.
        val title = obj.firstString("title", "name", "subjectName", "subject_name", "showTitle", "keyword", "label") ?: "Untitled"
        // Flat string keys are tried before the nested cover.url and poster.url forms. A missing
        // poster becomes an empty string, which resolveUrl keeps empty.
        val poster = obj.firstString("poster_path", "poster", "cover", "image", "thumbnail", "vertical_poster")
            ?: obj.nestedString("cover", "url")
            ?: obj.nestedString("poster", "url")
            ?: ""
        // Backdrop falls back to cover.url, so an item with only a cover uses it for both poster
        // and backdrop.
        val backdrop = obj.firstString("backdrop_path", "banner", "backdrop", "horizontal_poster", "bg_image")
            ?: obj.nestedString("banner", "url")
            ?: obj.nestedString("cover", "url")
            ?: ""
        val rating = obj.firstString("rating", "score", "imdbRatingValue", "imdb_rating", "vote_average") ?: ""
        // Only the first four characters are kept, so a full release date shrinks to its year
        // while a plain year is unchanged.
        val year = obj.firstString("release_year", "year", "releaseDate", "release_date")?.take(4) ?: ""
        val plot = obj.firstString("plot", "summary", "overview", "description") ?: ""
        val detailPath = obj.firstString("detail_path", "detailPath", "url") ?: ""

        // Media type detection
        val typeStr = obj.firstString("type", "subject_type", "media_type", "category")?.lowercase() ?: ""
        // The type key is read both as text and as an integer. A value such as tv matches the text
        // test, while 2, as a number or as the string 2, matches through firstInt.
        val typeInt = obj.firstInt("subjectType", "subject_type", "type")
        // Anything not recognised as a series, including a missing type, defaults to MOVIE.
        val mediaType = when {
            typeStr.contains("tv") || typeStr.contains("series") || typeStr.contains("show") || typeInt == 2 -> MediaType.TV_SERIES
            else -> MediaType.MOVIE
        }

        val genres = obj.firstStringList("genres", "genre", "tags")

        return MediaItem(
            subjectId = id,
            title = title,
            posterUrl = resolveUrl(poster, baseUrl),
            backdropUrl = resolveUrl(backdrop, baseUrl),
            rating = rating,
            year = year,
            mediaType = mediaType,
            genres = genres,
            description = plot,
            detailPath = detailPath
        )
    }

    // ====================================================================== //
    // DETAIL
    // ====================================================================== //

    fun parseDetail(root: JsonElement, fallbackId: String, baseUrl: String): MediaDetail {
        val data = unwrapData(root)
        // Detail fields may sit under data.subject, data.detail or directly in data; a non-object
        // root leaves an empty object, so every field takes its default.
        val detail = data?.getAsJsonObjectOrNull("subject") ?: data?.getAsJsonObjectOrNull("detail") ?: data ?: JsonObject()

        // The caller's fallbackId keeps the result tied to the requested title when the response
        // omits an id.
        val id = detail.firstString("subject_id", "subjectId", "id") ?: fallbackId
        val title = detail.firstString("title", "name") ?: "Untitled"
        val plot = detail.firstString("plot", "summary", "overview", "description") ?: ""
        val poster = detail.firstString("poster_path", "poster", "cover", "image") ?: detail.nestedString("cover", "url") ?: ""
        val backdrop = detail.firstString("backdrop_path", "banner", "backdrop") ?: detail.nestedString("banner", "url") ?: ""
        val rating = detail.firstString("rating", "score", "imdbRatingValue", "imdb_rating") ?: ""
        val year = detail.firstString("release_year", "year", "releaseDate", "release_date")?.take(4) ?: ""
        // A purely numeric duration gets an m suffix, so 95 becomes 95m, while text such as 1h 35m
        // is kept as is.
        val runtime = detail.firstString("duration", "runtime", "length")?.let {
            if (it.all { c -> c.isDigit() }) "${it}m" else it
        } ?: ""
        val genres = detail.firstStringList("genres", "genre", "tags")
        val languages = detail.firstStringList("audio_dubs", "languages", "audio")
        val dubs = parseDubs(detail)
        val cast = parseCast(detail)
        val detailPath = detail.firstString("detail_path", "detailPath") ?: ""

        // Seasons come from the unwrapped data level of root, not from the subject object, because
        // parseSeasons unwraps root itself.
        val seasons = parseSeasons(root)
        val related = detail.firstArray("related", "recommendations", "similar", "more_like_this")
            ?.let { parseMediaList(it, baseUrl) } ?: emptyList()

        val typeStr = detail.firstString("type", "subject_type", "media_type")?.lowercase() ?: ""
        val typeInt = detail.firstInt("subjectType", "subject_type", "type")
        val mediaType = when {
            // Any parsed season forces TV_SERIES even when the type fields say otherwise. Unlike
            // parseMediaItem, the text test here ignores show and the category key.
            seasons.isNotEmpty() -> MediaType.TV_SERIES
            typeStr.contains("tv") || typeStr.contains("series") || typeInt == 2 -> MediaType.TV_SERIES
            else -> MediaType.MOVIE
        }

        return MediaDetail(
            subjectId = id,
            title = title,
            description = plot,
            posterUrl = resolveUrl(poster, baseUrl),
            backdropUrl = resolveUrl(backdrop, baseUrl),
            rating = rating,
            year = year,
            runtime = runtime,
            genres = genres,
            cast = cast,
            audioDubs = languages,
            dubs = dubs,
            seasons = seasons,
            related = related,
            mediaType = mediaType,
            detailPath = detailPath
        )
    }

    // ====================================================================== //
    // SEASONS / EPISODES
    // ====================================================================== //

    fun parseSeasons(root: JsonElement): List<SeasonInfo> {
        // Without an object root or a seasons array the result is empty, which parseDetail treats
        // as a movie unless the type fields say otherwise.
        val data = unwrapData(root) ?: return emptyList()
        val seasonsArr = data.firstArray("seasons", "season_list", "resource") ?: return emptyList()
        return seasonsArr.mapIndexedNotNull { idx, el ->
            val obj = el.asObjOrNull() ?: return@mapIndexedNotNull null
            // A missing season number falls back to the one-based position in the array, so the
            // third entry without a number becomes season 3.
            val seNum = obj.firstInt("season", "se", "season_number", "number") ?: (idx + 1)
            val maxEp = obj.firstInt("episode_count", "maxEp", "episodes_count", "total") ?: 0
            val episodesArr = obj.firstArray("episodes", "episode_list")
            val episodes = episodesArr?.mapIndexedNotNull { eidx, epEl ->
                val eo = epEl.asObjOrNull() ?: return@mapIndexedNotNull null
                // Episode numbers likewise default to their one-based position within the season,
                // and the season number is copied into every episode.
                val epNum = eo.firstInt("episode", "ep", "episode_number", "number") ?: (eidx + 1)
                EpisodeInfo(
                    seasonNumber = seNum,
                    episodeNumber = epNum,
                    title = eo.firstString("title", "name") ?: "Episode $epNum",
                    overview = eo.firstString("overview", "plot", "description") ?: "",
                    thumbnailUrl = eo.firstString("thumbnail", "still", "image", "cover") ?: "",
                    duration = eo.firstString("duration", "runtime") ?: ""
                )
            } ?: emptyList()

            // If the API gives just maxEp without an episodes array, synthesize episodes list.
            val finalEpisodes = episodes.ifEmpty {
                (1..maxEp).map { EpisodeInfo(seNum, it, "Episode $it") }
            }
            // episodeCount is the larger of the declared count and the episodes actually listed.
            // maxEp 0 with ten listed episodes gives 10; maxEp 8 with no episodes array
            // synthesises episodes 1 to 8 and gives 8; maxEp 0 with no array leaves the season
            // empty.
            SeasonInfo(seasonNumber = seNum, episodeCount = maxOf(maxEp, finalEpisodes.size), episodes = finalEpisodes)
        }
    }

    // ====================================================================== //
    // STREAMS / CAPTIONS
    // ====================================================================== //

    fun parseStreamResponse(root: JsonElement, subjectId: String, baseUrl: String): StreamResponse {
        val data = unwrapData(root) ?: JsonObject()
        
        val title = data.firstString("title", "name") ?: ""

        val streams = mutableListOf<StreamSource>()
        // streams[] array of stream objects
        val streamArr = data.firstArray("streams", "sources", "downloads", "urls", "videos")
        // Each stream entry needs a url alias or it is skipped; quality defaults to Auto.
        streamArr?.forEach { el ->
            val obj = el.asObjOrNull() ?: return@forEach
            val url = obj.firstString("url", "src", "link", "stream_url") ?: return@forEach
            val qualityStr = obj.firstString("quality", "resolutions", "resolution", "label") ?: "Auto"
            // An explicit format field wins; otherwise inferFormat decides from the extension in
            // the URL.
            val format = obj.firstString("format", "type", "mime") ?: inferFormat(url)
            // A size_mb value gets an MB suffix, so 450 becomes 450 MB, while plain size fields
            // are kept as written.
            val size = obj.firstString("size", "file_size")
                ?: obj.firstString("size_mb")?.let { "$it MB" }
                ?: ""
            val headers = mutableMapOf<String, String>()
            // Per-stream headers keep only primitive values, stored in their string form.
            obj.getAsJsonObjectOrNull("headers")?.entrySet()?.forEach { (k, v) ->
                if (v.isJsonPrimitive) headers[k] = v.asString
            }
            val cookie = obj.firstString("cookie")
            streams.add(
                StreamSource(
                    quality = normalizeQuality(qualityStr),
                    url = resolveUrl(url, baseUrl),
                    format = format,
                    size = size,
                    headers = headers,
                    cookie = cookie
                )
            )
        }

        // Quality-keyed map fallback: { "streams": { "1080": "url", "720": "url" } }
        val streamsMap = data.getAsJsonObjectOrNull("streams") ?: data.getAsJsonObjectOrNull("sources")
        // When streams or sources holds an object instead of an array, each string value is a URL
        // keyed by quality, so key 720 gives quality 720p; non-string values are ignored. Only one
        // object is read, streams before sources.
        streamsMap?.entrySet()?.forEach { (q, v) ->
            if (v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                val url = v.asString
                streams.add(
                    StreamSource(normalizeQuality(q), resolveUrl(url, baseUrl), inferFormat(url))
                )
            }
        }

        // Single url fallback
        if (streams.isEmpty()) {
            // A single URL is read only when neither the array nor the map produced a stream, and
            // it is labelled Auto.
            val single = data.firstString("url", "stream_url", "mp4", "hls", "dash")
            if (single != null) {
                streams.add(StreamSource("Auto", resolveUrl(single, baseUrl), inferFormat(single)))
            }
        }

        // Captions are looked up in the same response through parseCaptions.
        val captions = parseCaptions(root, baseUrl)

        // Top-level headers map for playback
        val requiresHeaders = mutableMapOf<String, String>()
        // Response-level headers are kept apart from the per-stream headers gathered above.
        data.getAsJsonObjectOrNull("headers")?.entrySet()?.forEach { (k, v) ->
            if (v.isJsonPrimitive) requiresHeaders[k] = v.asString
        }

        // distinctBy keeps the first source per URL, so an array entry with its headers wins over
        // a duplicate from the map or single-URL fallbacks.
        return StreamResponse(
            subjectId = subjectId,
            title = title,
            streams = streams.distinctBy { it.url },
            captions = captions,
            headers = requiresHeaders
        )
    }

    fun parseCaptions(root: JsonElement, baseUrl: String): List<SubtitleTrack> {
        val arr: JsonArray? = when {
            // A bare array root is used directly as the caption list.
            root.isJsonArray -> root.asJsonArray
            else -> {
                val data = unwrapData(root) ?: return emptyList()
                // data is one of the aliases because unwrapData returns the outer object when data
                // holds an array, letting that array be found here.
                data.firstArray("captions", "subtitles", "tracks", "subs", "data")
            }
        }
        if (arr == null) return emptyList()
        return arr.mapNotNull { el ->
            val obj = el.asObjOrNull() ?: return@mapNotNull null
            // Entries without a URL are dropped, and the language defaults to Subtitle.
            val url = obj.firstString("url", "src", "link", "file") ?: return@mapNotNull null
            val lang = obj.firstString("language", "langName", "label", "name") ?: "Subtitle"
            // Without a code alias, the code is the first two letters of the language name in
            // lower case, so English gives en and the default Subtitle gives su.
            val code = obj.firstString("code", "lang", "srclang") ?: lang.take(2).lowercase()
            // Any URL containing .vtt in any letter case is tagged vtt; every other URL is tagged
            // srt.
            SubtitleTrack(
                language = lang,
                code = code,
                url = resolveUrl(url, baseUrl),
                format = if (url.contains(".vtt", true)) "vtt" else "srt"
            )
        }.distinctBy { it.url }
    }

    // ====================================================================== //
    // HELPERS
    // ====================================================================== //

    private fun parseDubs(obj: JsonObject): List<DubTrack> {
        // Dub entries need both an id and a language name. The language alias appears in both
        // lookups, so an entry with only language uses that text as both name and code.
        val arr = obj.firstArray("dubs") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asObjOrNull() ?: return@mapNotNull null
            val sid = o.firstString("subject_id", "subjectId", "id") ?: return@mapNotNull null
            val name = o.firstString("lang_name", "lanName", "language", "name") ?: return@mapNotNull null
            val lang = o.firstString("language", "lang") ?: ""
            DubTrack(subjectId = sid, langName = name, language = lang)
        }
    }

    private fun parseCast(obj: JsonObject): List<String> {
        // Cast entries may be plain strings or objects with a name alias; objects without one are
        // dropped, and only the first 12 names are kept.
        val arr = obj.firstArray("cast", "actors", "staffList", "starring") ?: return emptyList()
        return arr.mapNotNull { el ->
            when {
                el.isJsonPrimitive -> el.asString
                el.isJsonObject -> el.asJsonObject.firstString("name", "actor_name", "title")
                else -> null
            }
        }.take(12)
    }

    /** Strip the common "data" wrapper used by MovieBox responses. */
    private fun unwrapData(root: JsonElement): JsonObject? {
        // A non-object root gives null. A data key holding an object is unwrapped, while a data
        // key holding anything else, or no data key, leaves the outer object in place.
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        return when {
            obj.has("data") && obj["data"].isJsonObject -> obj["data"].asJsonObject
            else -> obj
        }
    }

    /**
     * Returns null both for a missing key and for a key holding a non-object value, so callers can
     * chain fallbacks with the elvis operator.
     */
    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? =
        if (has(key) && get(key).isJsonObject) get(key).asJsonObject else null

    private fun JsonElement.asObjOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    /** Return the first non-blank string among the provided keys (case-sensitive exact keys). */
    private fun JsonObject.firstString(vararg keys: String): String? {
        for (k in keys) {
            val el = get(k) ?: continue
            // JSON null is rejected, and numbers and booleans come back in text form, so a rating
            // of 7.5 is returned as 7.5.
            if (el.isJsonPrimitive && !el.isJsonNull) {
                val v = el.asString.trim()
                // Blank values and the literal text null count as absent, letting the next alias
                // be tried.
                if (v.isNotEmpty() && v != "null") return v
            }
        }
        return null
    }

    private fun JsonObject.nestedString(parentKey: String, childKey: String): String? {
        val parent = getAsJsonObjectOrNull(parentKey) ?: return null
        // Only the single child key is probed, under the same blank and null rules as firstString.
        return parent.firstString(childKey)
    }

    private fun JsonObject.firstInt(vararg keys: String): Int? {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonPrimitive && !el.isJsonNull) {
                // A value that cannot be read as an int, such as non-numeric text, throws inside
                // runCatching and the next key is tried. On success, the return inside the lambda
                // leaves firstInt directly.
                runCatching { return el.asInt }
            }
        }
        return null
    }

    private fun JsonObject.firstArray(vararg keys: String): JsonArray? {
        for (k in keys) {
            val el = get(k) ?: continue
            // Keys holding a non-array value are skipped, so the first alias that actually holds
            // an array wins.
            if (el.isJsonArray) return el.asJsonArray
        }
        return null
    }

    private fun JsonObject.firstStringList(vararg keys: String): List<String> {
        for (k in keys) {
            val el = get(k) ?: continue
            if (el.isJsonArray) {
                // The first key holding an array returns its mapped items even when all are blank,
                // so later aliases are never consulted once an array is found.
                return el.asJsonArray.mapNotNull { item ->
                    when {
                        item.isJsonPrimitive -> item.asString
                        item.isJsonObject -> item.asJsonObject.firstString("name", "title", "label", "language")
                        else -> null
                    }
                }.filter { it.isNotBlank() }
            }
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
                // A string value is split on commas and trimmed, so Action, Drama gives two
                // entries.
                return el.asString.split(",").map { it.trim() }.filter { it.isNotBlank() }
            }
        }
        return emptyList()
    }

    private fun resolveUrl(raw: String, baseUrl: String): String {
        if (raw.isBlank()) return ""
        // Absolute http and https URLs pass through unchanged; anything else is joined to baseUrl.
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val cleaned = baseUrl.trimEnd('/')
        // Trailing slashes on baseUrl are trimmed first, so exactly one slash separates the parts.
        // base/ with /img/a.jpg and base with img/a.jpg both give base/img/a.jpg.
        return if (raw.startsWith("/")) "$cleaned$raw" else "$cleaned/$raw"
    }

    private fun inferFormat(url: String): String = when {
        // The m3u8 check runs first, and both checks are case-insensitive substring tests, so a
        // query string containing the extension also matches. Anything else is assumed to be mp4.
        url.lowercase().contains(".m3u8") -> "hls"
        url.lowercase().contains(".mpd") -> "dash"
        else -> "mp4"
    }

    private fun normalizeQuality(raw: String): String {
        val trimmed = raw.trim()
        // Keep things like "1080", "720p", "Auto", "4K", "2160"
        return if (trimmed.all { it.isDigit() }) "${trimmed}p" else trimmed
    }
}
