/*
 * Builds the home screen feed by running eight fetches at once, turning their results into media
 * lists and composing those lists into titled sections plus a hero carousel. loadHomeFeed awaits
 * every fetch inside one coroutine scope and parses raw responses with MovieboxJsonParser against
 * the client's base URL. It then adds sections in a fixed order: its own rows, then H5 rows whose
 * titles are new, then genre rows. Throughout, distinctBy on subjectId keeps the first occurrence,
 * so the order of each list concatenation decides which copy and position survive. Any exception,
 * including the empty-catalog check, comes back as a failed Result.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class MovieRepository {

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
            val h5HomeDeferred = async { fetchHomeSectionFeed(this@MovieRepository) }
            val recMoviesDeferred = async { fetchRecentMovies(this@MovieRepository) }
            val recTvDeferred = async { fetchRecentTv(this@MovieRepository) }
            val dailyDeferred = async { fetchDailyPicks() }
            val trendingDeferred = async { fetchTrending() }
            val moviesDeferred = async { fetchMovies() }
            val tvDeferred = async { fetchTvSeries() }
            val rankingDeferred = async { fetchRanking() }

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
                .sortedByDescending { it.updatedAt }

            // Fails only when every media list is empty; H5 sections are not counted, so a feed
            // holding only those still fails.
            if (allPlayableItems.isEmpty() && trendingItems.isEmpty() && movieItems.isEmpty() && tvItems.isEmpty() && rankingItems.isEmpty()) {
                throw IllegalStateException("Could not load catalog from MovieBox internal API")
            }

            // 5. Build sections: our own sections first
            val sections = mutableListOf<HomeSection>()

            if (allPlayableItems.isNotEmpty()) {
                // allPlayableItems is already sorted newest first by updatedAt, so this row holds
                // the twenty most recent uploads.
                sections += HomeSection("Recent Uploads", allPlayableItems.take(20))
            }
            // Ranking comes first, so an item that is also a daily pick keeps its ranking
            // position; showRankNumber marks this row for rank display.
            val top10Items = (rankingItems + trendingItems + dailyItems).distinctBy { it.subjectId }
            if (top10Items.isNotEmpty()) {
                sections += HomeSection(
                    title = "Top 10 Trending Now",
                    items = top10Items,
                    showRankNumber = true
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
                .sortedByDescending { it.rating }
                .take(8)
            val finalHero = heroFallback

            HomeFeed(heroItems = finalHero, sections = sections)
        }
    }

}
