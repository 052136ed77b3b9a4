/*
 * Builds a language-specific home feed by running two recommendation filter fetches and a
 * bracketed-tag search concurrently, then merging their results into titled sections and a
 * five-item featured strip. It also posts a genre-top request that returns raw JSON, and defines
 * comparators that order items by rating or year, highest first.
 */
package com.cylevex.app.data.repository

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.model.SubtitleTrack
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.cylevex.app.data.repository.ensureH5Token as ensureH5TokenCookie
import com.cylevex.app.data.repository.loadByLanguage as loadByLanguageFeed
import java.io.InputStreamReader
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MovieRepository.loadByLanguage(language: String): Result<HomeFeed> = withContext(Dispatchers.IO) {
    runCatching {
        // If either filter fetch throws, coroutineScope cancels the other tasks and runCatching
        // turns the error into a failed Result.
        coroutineScope {
            val mDef = async { fetchH5Filter(tabId = 2, sort = "RECOMMEND", language = language, perPage = 20) }
            val tDef = async { fetchH5Filter(tabId = 5, sort = "RECOMMEND", language = language, perPage = 20) }
            // Dubbed titles are searched by the bracketed language tag; a failed search yields no items
            val sDef = async { search("[$language]", 0).getOrDefault(emptyList()) }

            // Items are re-tagged by the request that returned them, so each section carries one
            // media type.
            val mItems = mDef.await().map { it.copy(mediaType = MediaType.MOVIE) }
            val tItems = tDef.await().map { it.copy(mediaType = MediaType.TV_SERIES) }
            val sItems = sDef.await()

            // Search results come first, so distinctBy keeps their copy of a shared subjectId and
            // they lead the featured strip; with 3 dubbed hits, featured holds those 3 plus 2 from
            // the other lists.
            val combined = (sItems + mItems + tItems).distinctBy { it.subjectId }

            val sections = mutableListOf<HomeSection>()
            // Empty lists get no section, and the order is always Dubbed, Movies, TV Series.
            if (sItems.isNotEmpty()) sections.add(HomeSection("$language Dubbed", sItems))
            if (mItems.isNotEmpty()) sections.add(HomeSection("$language Movies", mItems))
            if (tItems.isNotEmpty()) sections.add(HomeSection("$language TV Series", tItems))

            HomeFeed(
                heroItems = combined.take(5),
                sections = sections
            )
        }
    }
}

/**
 * Any exception from the post becomes null.
 */
suspend fun MovieRepository.fetchGenreTop(isMovies: Boolean): JsonObject? = runCatching {
    val payload = mapOf(
        "type" to if (isMovies) "movie" else "tv",
        "page" to 1,
        "perPage" to 20,
    )
    MovieBoxInternalClient.post("/wefeed-mobile-bff/subject-api/genre-top", payload)
}.getOrNull()

private object RatingDescendingComparator : Comparator<MediaItem> {
    // Unparsable ratings count as 0.0 and sort last; "8.1" comes before "N/A".
    override fun compare(a: MediaItem, b: MediaItem): Int =
        compareValues(b.rating.toDoubleOrNull() ?: 0.0, a.rating.toDoubleOrNull() ?: 0.0)
}

private class YearThenDescendingComparator(
    private val previous: Comparator<MediaItem>,
) : Comparator<MediaItem> {
    /**
     * Ties under the wrapped comparator are broken by year, newest first, with unparsable years as
     * 0.
     */
    override fun compare(a: MediaItem, b: MediaItem): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        return compareValues(b.year.toIntOrNull() ?: 0, a.year.toIntOrNull() ?: 0)
    }
}

class MovieRepository {
    /*
     * Caches an H5 token from MovieBoxInternalClient and wraps the client's connection test in a
     * Result; token fetches run on the IO dispatcher under a mutex, so concurrent callers share one
     * fetched token.
     */
    // Shared H5 token cache, guarded by a mutex
    @Volatile internal var cachedH5Token: String? = null
    internal val h5TokenMutex = Mutex()

    suspend fun ensureH5Token(forceRefresh: Boolean = false): String = withContext(Dispatchers.IO) {
        // The lock is held during the fetch, so a waiting caller then sees the freshly cached
        // token instead of fetching again.
        h5TokenMutex.withLock {
            // Reuse the cached token unless a refresh is forced
            val cached = cachedH5Token
            if (!forceRefresh && cached != null) {
                cached
            } else {
                // If initToken throws, the cache keeps its previous value and the exception
                // reaches the caller.
                val token = MovieBoxInternalClient.initToken()
                cachedH5Token = token
                token
            }
        }
    }

    suspend fun testConnection(): Result<Boolean> = try {
        Result.success(MovieBoxInternalClient.testConnection())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Builds the home screen feed by running eight fetches at once, turning their results into media
     * lists and composing those lists into titled sections plus a hero carousel. loadHomeFeed awaits
     * every fetch inside one coroutine scope and parses raw responses with MovieboxJsonParser against
     * the client's base URL. It then adds sections in a fixed order: its own rows, then H5 rows whose
     * titles are new, then genre rows. Throughout, distinctBy on subjectId keeps the first occurrence,
     * so the order of each list concatenation decides which copy and position survive. Any exception,
     * including the empty-catalog check, comes back as a failed Result.
     */
    // ──────────────────────────────────────────────────────────────
    // HOME FEED: mirrors MovieBox H5 homepage + adds our own sections
    // ──────────────────────────────────────────────────────────────
    suspend fun loadHomeFeed(): Result<HomeFeed> = runCatching {
        // Read once so every parse below uses the same base URL value.
        val baseUrl = MovieBoxInternalClient.baseUrl

        // If any fetch throws, coroutineScope cancels the other fetches and rethrows, and
        // runCatching turns that into a failed Result; a fetch returning null only empties its own
        // list.
        coroutineScope {
            // 1. Fire all network calls concurrently
            val h5HomeDeferred = async { H5HomeLoader(this@MovieRepository)() }
            val recMoviesDeferred = async { RecMoviesLoader(this@MovieRepository)() }
            val recTvDeferred = async { RecTvLoader(this@MovieRepository)() }
            val dailyDeferred = async { DailyLoader()() }
            val trendingDeferred = async { fetchTrendingGenre() }
            val moviesDeferred = async { MoviesLoader()() }
            val tvDeferred = async { fetchTvGenre() }
            val rankingDeferred = async { RankingLoader()() }

            // 2. Collect and parse raw data
            val h5HomeFeed = h5HomeDeferred.await()
            // Media type is set from the source list, so every recent movie is tagged MOVIE
            // whatever the fetch returned.
            val recentMovies = recMoviesDeferred.await().map { it.copy(mediaType = MediaType.MOVIE) }
            val recentTv = recTvDeferred.await().map { it.copy(mediaType = MediaType.TV_SERIES) }
            val dailyItems = dailyDeferred.await()
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()
            val trendingItems = trendingDeferred.await()
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()
            val movieItems = moviesDeferred.await()
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) }
                ?.map { it.copy(mediaType = MediaType.MOVIE) } ?: emptyList()
            val tvItems = tvDeferred.await()
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) }
                ?.map { it.copy(mediaType = MediaType.TV_SERIES) } ?: emptyList()
            val rankingItems = rankingDeferred.await()
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()

            // 3. H5 hero items join the playable pool
            val heroItems = h5HomeFeed?.heroItems ?: emptyList()

            // 4. Merge all playable items (for sections that need playable items), newest first
            val allPlayableItems = (dailyItems + recentMovies + recentTv + heroItems)
                .distinctBy { it.subjectId }
                .sortedWith(YearDescendingComparator())

            // Fails only when every media list is empty; H5 sections are not counted, so a feed
            // holding only those still fails.
            if (allPlayableItems.isEmpty() && trendingItems.isEmpty() && movieItems.isEmpty() && tvItems.isEmpty() && rankingItems.isEmpty()) {
                throw IllegalStateException("Could not load catalog from MovieBox internal API")
            }

            // 5. Build sections: our own sections first
            val sections = mutableListOf<HomeSection>()

            if (allPlayableItems.isNotEmpty()) {
                // allPlayableItems is already sorted newest first by year, so this row holds
                // the twenty most recent uploads.
                sections += HomeSection("Recent Uploads", allPlayableItems.take(20))
            }
            // Ranking comes first, so an item that is also a daily pick keeps its ranking
            // position; isTopTen marks this row for rank display.
            val top10Items = (rankingItems + trendingItems + dailyItems).distinctBy { it.subjectId }
            if (top10Items.isNotEmpty()) {
                sections += HomeSection(
                    title = "Top 10 Trending Now",
                    items = top10Items,
                    isTopTen = true
                )
            }
            if (dailyItems.isNotEmpty()) {
                sections += HomeSection("Daily Top Picks", dailyItems)
            }
            val allMovies = (recentMovies + movieItems).distinctBy { it.subjectId }
            if (allMovies.isNotEmpty()) {
                sections += HomeSection("Popular Movies", allMovies)
            }
            val allTv = (recentTv + tvItems).distinctBy { it.subjectId }
            if (allTv.isNotEmpty()) {
                sections += HomeSection("Binge-Worthy TV Series", allTv)
            }

            // 6. Merge in any extra H5 homepage sections that aren't duplicates
            h5HomeFeed?.sections?.forEach { h5Section ->
                val isDuplicate = sections.any { ourSection ->
                    ourSection.title.equals(h5Section.title, ignoreCase = true)
                }
                // Titles compare case-insensitively, so an H5 row titled "popular movies" is
                // dropped in favour of our "Popular Movies".
                if (!isDuplicate) {
                    sections += h5Section
                }
            }

            // 7. Genre rows using ALL items
            val genreRows = listOf("Action", "Drama", "Sci-Fi", "Thriller", "Comedy", "Romance")
            val allKnownItems = (allPlayableItems + dailyItems + trendingItems + movieItems + tvItems + rankingItems).distinctBy { it.subjectId }
            genreRows.forEach { genre ->
                val genreItems = allKnownItems.filter { it.genres.any { g -> g.contains(genre, ignoreCase = true) } }
                // A genre row needs at least three matches and no existing title that contains the
                // genre name, so an H5 row titled "Action Movies" blocks "Action Hits". Matching
                // is by substring, so a genre tag "Sci-Fi & Fantasy" counts as Sci-Fi.
                if (genreItems.size >= 3 && sections.none { it.title.contains(genre, ignoreCase = true) }) {
                    sections += HomeSection("$genre Hits", genreItems)
                }
            }

            // 8. Hero from items that have a banner, highest rating first
            val heroPool = (trendingItems + rankingItems + allPlayableItems + movieItems + tvItems).distinctBy { it.subjectId }
            // Only items with a non-blank banner qualify; ratings 8.1, 7.4 and 9.0 come out
            // ordered 9.0, 8.1, 7.4, and the list is capped at eight. H5 hero items reach this
            // pool only through allPlayableItems.
            val heroFallback = heroPool
                .filter { it.displayBanner.isNotBlank() }
                .sortedWith(RatingDescendingComparator)
                .take(8)

            HomeFeed(heroItems = heroFallback, sections = sections)
        }
    }

    /*
     * Builds home-feed data for catalog tabs, a Bangla page and per-language pages from remote list
     * and search calls. Each loader wraps its work in runCatching, so an exception thrown inside
     * becomes a failed Result rather than reaching the caller. Inside coroutineScope, several requests
     * start with async and are awaited together, then merged and de-duplicated by subjectId. The
     * merged items go into a HomeFeed whose first argument is the first five items and whose sections
     * are added only when non-empty. loadByLanguage hands "All" and "Bengali" to other loaders and
     * returns their Result directly.
     */
    /**
     * tabId and the MediaType both follow isMovies, and loadCatalogFeed retypes every parsed item
     * with copy, so the feed never mixes types.
     */
    suspend fun loadCatalogPage(isMovies: Boolean, genre: String = "ALL"): Result<HomeFeed> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        val tabId = if (isMovies) 2 else 5
        val type = if (isMovies) MediaType.MOVIE else MediaType.TV_SERIES

        coroutineScope {
            loadCatalogFeed(isMovies, this@MovieRepository, tabId, genre, type, baseUrl)
        }
    }

    suspend fun loadBanglaDubsPage(): Result<HomeFeed> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        coroutineScope {
            // Ranking list and two searches run in parallel
            val queryRanking = async { MovieBoxInternalClient.fetchRankingList() }
            val querySearchBD = async { fetchBanglaSearchBd() }
            val querySearch = async { fetchBanglaSearch() }
            // Also fetch H5/Bangla categorized movies and TV separately
            val queryH5Movies = async { fetchBanglaH5Movies() }
            val queryH5Tv = async { fetchBanglaH5Tv() }

            // A null ranking response yields an empty list, which also leaves the Top Bengali Hits
            // section out.
            val resRanking = queryRanking.await()?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()
            val resSearchBD = querySearchBD.await()
            val resSearch = querySearch.await()
            val resH5Movies = queryH5Movies.await().map { it.copy(mediaType = MediaType.MOVIE) }
            val resH5Tv = queryH5Tv.await().map { it.copy(mediaType = MediaType.TV_SERIES) }

            // Dubbed pool: titles naming Bengali/Bangla, or items also in the H5 or ranking lists
            val combined = (resSearchBD + resSearch + resRanking)
                .distinctBy { it.subjectId }
                .filter { it.title.contains("Bengali", ignoreCase = true) || it.title.contains("Bangla", ignoreCase = true) || it in resH5Movies || it in resH5Tv || it in resRanking }

            // distinctBy keeps the first occurrence, so when a subjectId is in both the dubbed
            // pool and an H5 list, the pooled copy is kept and trending draws from the pool first.
            val all = (combined + resH5Movies + resH5Tv).distinctBy { it.subjectId }

            val sections = mutableListOf<HomeSection>()
            if (combined.isNotEmpty()) sections.add(HomeSection("বাংলা ডাব (Bangla Dubbed)", combined))
            if (resH5Movies.isNotEmpty()) sections.add(HomeSection("Bangla Movies", resH5Movies))
            if (resH5Tv.isNotEmpty()) sections.add(HomeSection("Bangla Series", resH5Tv))
            if (resRanking.isNotEmpty()) sections.add(HomeSection("Top Bengali Hits", resRanking, true))
            val trending = all.take(5)

            HomeFeed(trending, sections)
        }
    }

    suspend fun loadByLanguage(language: String?): Result<HomeFeed> = runCatching {
        // Kotlin's nullable String equals treats a null language as unequal, so null skips both
        // redirects and reaches the per-language feed.
        if (language.equals("All", ignoreCase = true)) return loadHomeFeed()

        // Route Bengali to the dedicated Bangla page
        if (language.equals("Bengali", ignoreCase = true)) {
            return loadBanglaDubsPage()
        }

        // Any other language gets the per-language feed of the loadByLanguage extension.
        loadByLanguageFeed(language.orEmpty()).getOrThrow()
    }

    /*
     * Fetches Indian-language movie and TV listings and groups them into home-page sections.
     * `loadIndianPage` starts five category and search requests in parallel, waits for all of them,
     * filters the search results, removes duplicate items by subject id and builds a `HomeFeed`. The
     * JsonReader helpers and `streamJsonArrayObjects` read JSON array responses one object at a time,
     * calling a callback for each object.
     */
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
            val hindiMoviesDef = async { fetchHindiMovies() }
            val hindiTvDef = async { fetchHindiTv() }
            val hindiTagSearchDef = async { searchHindiTag() }
            val bollywoodSearchDef = async { searchBollywood() }
            val tamilMoviesDef = async { fetchTamilMovies() }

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

    /*
     * Fetches three public IPTV-Org JSON feeds over the shared HTTP client, joins them by channel id
     * and produces a sorted list of playable live channels, which it caches in memory. Streams are
     * read first into a per-channel map. Logos are read second into a map limited to ids that have a
     * stream, and channel metadata is read last, so each later phase depends on the maps built before
     * it. A volatile cache read plus a mutex give double-checked loading: only one coroutine downloads
     * at a time, and waiting callers reuse its result unless they force a refresh.
     */
    /**
     * Loads the live TV channel list from the IPTV-Org streams, logos and channels feeds,
     * caching the sorted result.
     */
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
                // Country codes map to their English names, the names the priority table uses;
                // iptv-org writes UK for GB.
                Locale.getISOCountries().forEach { countryMap[it] = Locale("", it).getDisplayCountry(Locale.ENGLISH) }
                countryMap["UK"] = countryMap["GB"].orEmpty()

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

    /*
     * Loads home sections, filtered lists, search results, trending lists and media details through
     * MovieBoxInternalClient. The public methods wrap their work in runCatching, so callers get a
     * Result instead of an exception. Search keeps one best candidate and, if it has no subject id,
     * fills it in from a detail lookup. Trending tries the ranking endpoint first and uses the daily
     * recommendations if that gives nothing.
     */
    /** H5 home sections, loaded on the IO dispatcher. */
    internal suspend fun fetchH5Home(): HomeFeed = withContext(Dispatchers.IO) {
        H5FeedMapper.fetchHome(MovieBoxInternalClient.baseUrl)
    }

    /**
     * Always asks for page 1. With the defaults, both year bounds are sent as 0.
     */
    internal suspend fun fetchH5Filter(
        tabId: Int,
        sort: String = "RECOMMEND",
        genre: String = "ALL",
        language: String = "ALL",
        perPage: Int = 24
    ): List<MediaItem> = withContext(Dispatchers.IO) {
        H5FeedMapper.fetchFilter(
            mapOf(
                "page" to 1,
                "perPage" to perPage,
                "sort" to sort,
                "tabId" to tabId,
                "genre" to genre,
                "language" to language,
                "yearStart" to 0,
                "yearEnd" to 0
            ),
            MovieBoxInternalClient.baseUrl
        )
    }

    /**
     * The trimmed query is sent as both keyword and q, and subjectType as both subjectType and
     * type. The page size of 40 goes under both perPage and pageSize. The best candidate leads the
     * list returned, followed by the other ranked candidates.
     */
    suspend fun search(query: String, subjectType: Int = 0): Result<List<MediaItem>> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        val cleanQuery = query.trim()
        val payload = mapOf(
            "keyword"     to cleanQuery,
            "page"        to 1,
            "perPage"     to 40,
            "pageSize"    to 40,
            "subjectType" to subjectType,
            "type"        to subjectType,
            "q"           to cleanQuery
        )

        coroutineScope {
            // A null candidate ends the scope with an empty list, so the Result is a success, not
            // a failure.
            val candidates = searchCandidates(cleanQuery, payload, baseUrl, this@MovieRepository, subjectType)
            val bestCandidate = candidates.firstOrNull()
                ?: return@coroutineScope emptyList()

            // A candidate without a subject id is completed from its detail.
            val finalItem = if (bestCandidate.subjectId.isBlank()) {
                // The detail lookup is keyed by the candidate's title. A failure comes back as a
                // Result, so getOrElse handles it instead of it reaching the outer runCatching.
                getDetail(bestCandidate.title).map { detail ->
                    bestCandidate.copy(
                        subjectId = detail.subjectId,
                        rating = if (bestCandidate.rating == "N/A") detail.rating else bestCandidate.rating,
                        genres = bestCandidate.genres
                    )
                }.getOrElse {
                    // Fall back to a download URL embedded in the poster URL,
                    // accepted only for the allowed hosts.
                    val m = CoverProxyPatterns.COVER_PROXY_PREFIX.matcher(bestCandidate.posterUrl.orEmpty())
                    val embeddedUrl = if (m.find()) {
                        // Strips trailing delimiter characters picked up by the match, so "...&;"
                        // becomes "...".
                        val raw = m.group(1)?.trimEnd('&', ';', ',', '"', '\'', '>')
                        raw?.takeIf {
                            // The host must end with the dot-prefixed suffix, so the bare domain
                            // itself fails. A string with no parsable host gives null, which also
                            // fails the == true test.
                            Uri.parse(it).host?.let { host ->
                                host.endsWith(".115driver.com") || host.endsWith(".quark.cn")
                            } == true
                        }
                    } else null
                    // MediaItem keeps an item's URL in detailPath; the old path stays when nothing
                    // valid was found.
                    bestCandidate.copy(detailPath = embeddedUrl ?: bestCandidate.detailPath)
                }
            } else {
                bestCandidate
            }
            listOf(finalItem) + candidates.drop(1)
        }
    }

    suspend fun getTrending(): Result<List<MediaItem>> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        // The inner runCatching turns a request failure, or a response that is not a JsonObject,
        // into an empty list rather than a failed Result.
        val rankResponse = runCatching {
            MovieBoxInternalClient.get(
                "/wefeed-mobile-bff/subject-api/search-rank",
                mapOf("page" to "1", "pageSize" to "15")
            )
        }
        var results = rankResponse.getOrNull()?.let {
            MovieboxJsonParser.extractMediaList(it, baseUrl)
        } ?: emptyList()

        // Fall back to the daily recommendations when the ranking is empty or failed.
        if (results.isEmpty()) {
            // This fallback is not guarded, so a failure here, or a non-object response, makes the
            // whole call fail.
            val dailyResp = MovieBoxInternalClient.post(
                "/wefeed-mobile-bff/subject-api/daily-movie-rec",
                mapOf("page" to 1, "pageSize" to 20)
            )
            results = MovieboxJsonParser.extractMediaList(dailyResp, baseUrl)
        }
        results
    }

    suspend fun getDetail(subjectId: String): Result<MediaDetail> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        coroutineScope {
            // coroutineScope waits for any coroutines fetchMediaDetail starts before returning. Their
            // exceptions end up in the Result.
            fetchMediaDetail(this@MovieRepository, subjectId, baseUrl)
        }
    }

    /** The title's detail as a list item. */
    suspend fun fetchMovieDetail(subjectId: String): Result<MediaItem> =
        getDetail(subjectId).map { it.toMediaItem() }

    /** Detail and streams of a title or episode; null when either lookup fails. */
    suspend fun fetchDetailAndStream(subjectId: String, season: Int, episode: Int): Pair<MediaDetail, StreamResponse>? {
        val detail = getDetail(subjectId).getOrNull() ?: return null
        val stream = getStream(subjectId, season, episode).getOrNull() ?: return null
        return detail to stream
    }

    /** Caption tracks of the title's stream. */
    suspend fun fetchFileCaptions(subjectId: String): Result<List<SubtitleTrack>> =
        getStream(subjectId, 0, 0).map { it.captions }

    // getStream collects playable streams and subtitle tracks for a subject from the web endpoints and
    // the mobile API, and falls back to alternate dubs when nothing is found.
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
            val seValue = if (isMovie) 0 else if (season > 0) season else 1
            val epValue = if (isMovie) 0 else if (episode > 0) episode else 1

            val h5Domains = listOf(
                "https://h5-api.aoneroom.com",
                "https://123moviesfree.club",
                "https://movie-box.co",
                "https://movieboxonline.net"
            )

            withContext(Dispatchers.IO) {
                val h5Token = ensureH5TokenCookie(false)
                for (domain in h5Domains) {
                    val playUrl = buildString {
                        append(domain).append("/wefeed-h5api-bff/subject/play")
                        append("?subjectId=").append(subjectId)
                        append("&se=").append(seValue)
                        append("&ep=").append(epValue)
                        append("&detailPath=").append(detailPath)
                        append("&streamSignType=1")
                        append("&supportCodecs%5Bh264%5D=1")
                        append("&supportCodecs%5Bhevc%5D=0")
                    }
                    val referer = "$domain/movies/$detailPath?id=$subjectId&type=/movie/detail&detailSe=&detailEp=&lang=en"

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
                captions  = finalSubtitles,
                headers   = mapOf(
                    "User-Agent" to MOBILE_UA,
                    "Referer" to "https://123moviesfree.club/",
                    "Origin" to "https://123moviesfree.club"
                )
            )
        }

    // Helpers that pull streams and seasons out of JSON payloads, build stream sources,
    // and classify stream URLs.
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

    private fun str(json: JsonObject, key: String): String? {
        val el = json.get(key) ?: return null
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
