/*
 * Fetches Indian-language movie and TV listings and groups them into home-page sections.
 * `loadIndianPage` starts five category and search requests in parallel, waits for all of them,
 * filters the search results, removes duplicate items by subject id and builds a `HomeFeed`. The
 * JsonReader helpers and `streamJsonArrayObjects` read JSON array responses one object at a time,
 * calling a callback for each object.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.Request

class MovieRepository {

    /**
     * Builds the Indian page from the category feeds and the search API.
     *
     * There is no language label in the data, so "is this Indian?" is a title heuristic
     * (title contains "Hindi"/"Bollywood"/"Tamil"/"Telugu"), plus membership in the
     * Hindi category feeds.
     */
    suspend fun loadIndianPage(): Result<HomeFeed> = runCatching {
        // `coroutineScope` waits for every async child, and if one child throws, the others are
        // cancelled; `runCatching` turns that exception into a failed `Result`.
        coroutineScope {
            // Language-tagged category feeds and broad language searches, all fetched in parallel
            val hindiMoviesDef = async { getHomeSectionByCategory("Hindi Movies", notify = false, back = CFG.hindiBackMovie) }
            val hindiTvDef = async { getHomeSectionByCategory("Hindi TV Dramas", notify = false, back = CFG.hindiBackTv) }
            val hindiTagSearchDef = async { searchInternal("Hindi", sortBy = "Hottest", back = CFG.indianSearchHindi, pageGap = CFG.searchPageGap) }
            val bollywoodSearchDef = async { searchInternal("Bollywood", sortBy = "Hottest", back = CFG.indianSearchBolly, pageGap = CFG.searchPageGap) }
            val tamilMoviesDef = async { getHomeSectionByCategory("Tamil Movies", notify = false, back = CFG.tamilBack) }

            // Every item from the category feed is given `MOVIE` as its type, whatever the feed
            // reports.
            val hindiMovies = hindiMoviesDef.await().map { it.copy(mediaType = MediaType.MOVIE) }
            val hindiTv = hindiTvDef.await().map { it.copy(mediaType = MediaType.TV_SERIES) }
            // Broad language queries also return other-language results — keep only items that
            // look Indian by title or that already appear in the Hindi category feeds.
            val searchPool = (hindiTagSearchDef.await() + bollywoodSearchDef.await()).distinctBy { it.subjectId }
            val indianHits = searchPool.filter { m ->
                m.title.contains("Hindi", ignoreCase = true) ||
                m.title.contains("Bollywood", ignoreCase = true) ||
                m.title.contains("Tamil", ignoreCase = true) ||
                m.title.contains("Telugu", ignoreCase = true) ||
                m in hindiMovies || m in hindiTv
            }
            val tamilMovies = tamilMoviesDef.await().map { it.copy(mediaType = MediaType.MOVIE) }

            // Split the filtered search hits by media type and merge them with the category feeds.
            val indianMovies = (indianHits.filter { it.mediaType == MediaType.MOVIE } + hindiMovies + tamilMovies).distinctBy { it.subjectId }
            val indianTv = (indianHits.filter { it.mediaType == MediaType.TV_SERIES } + hindiTv).distinctBy { it.subjectId }
            // Movies come before TV series here, so the hero and the trending section show all
            // movies first.
            val combinedAll = (indianMovies + indianTv).distinctBy { it.subjectId }

            // Sections are added in a fixed order, and any section with no items is left out.
            val sections = mutableListOf<HomeSection>()
            if (indianMovies.isNotEmpty()) {
                sections.add(HomeSection("Indian Movies (Bollywood & South)", indianMovies))
            }
            if (indianTv.isNotEmpty()) {
                sections.add(HomeSection("Indian Web Series & TV Shows", indianTv))
            }
            if (tamilMovies.isNotEmpty()) {
                sections.add(HomeSection("South Indian Blockbusters", tamilMovies))
            }
            if (combinedAll.isNotEmpty()) {
                sections.add(HomeSection("Top 10 Indian Trending", combinedAll, true))
            }

            // Hero = first six items of the combined list.
            HomeFeed(combinedAll.take(6), sections)
        }
    }

    // Reads the next value as a string. Returns null for a JSON null or any non-string value,
    // skipping the latter.
    private fun JsonReader.nextStringOrNull(): String? {
        // This consumes exactly one value in every branch, so the reader stays on the next field
        // name.
        return if (peek() == JsonToken.NULL) {
            nextNull()
            null
        } else if (peek() == JsonToken.STRING) {
            nextString()
        } else {
            skipValue()
            null
        }
    }

    /**
     * A null or any other non-boolean value is skipped and read as false.
     */
    private fun JsonReader.nextBooleanOrFalse(): Boolean {
        return if (peek() == JsonToken.BOOLEAN) {
            nextBoolean()
        } else {
            skipValue()
            false
        }
    }

    // Streams a JSON array body and hands every object in it to [onObject] one at a time,
    // so only the current object's fields are ever materialized. Non-object elements are skipped.
    private fun streamJsonArrayObjects(url: String, onObject: (JsonReader) -> Unit) {
        val req = Request.Builder()
            .url(url).get()
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 15)")
            .build()
        // `execute` blocks the calling thread, and `use` closes the response on every path out of
        // this block.
        MovieBoxInternalClient.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} from $url")
            // With no body, the method returns without calling `onObject` at all.
            val body = resp.body ?: return
            JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { jr ->
                jr.isLenient = true
                // If the top-level value is not an array, it is skipped and nothing is passed to
                // the callback.
                if (jr.peek() != JsonToken.BEGIN_ARRAY) { jr.skipValue(); return }
                jr.beginArray()
                while (jr.hasNext()) {
                    // `onObject` must read every name and value of the object before it returns,
                    // because `endObject` runs straight after it.
                    if (jr.peek() == JsonToken.BEGIN_OBJECT) { jr.beginObject(); onObject(jr); jr.endObject() }
                    else jr.skipValue()
                }
                // `endArray` checks that the array is closed; a truncated stream throws here or
                // earlier in the loop.
                jr.endArray()
            }
        }
    }

}
