/*
 * Builds a language-specific home feed by running two recommendation filter fetches and a
 * bracketed-tag search concurrently, then merging their results into titled sections and a
 * five-item featured strip. It also posts a genre-top request that returns raw JSON, and defines
 * comparators that order items by rating or year, highest first.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun MovieRepository.loadByLanguage(language: String): Result<HomeFeed> = withContext(Dispatchers.IO) {
    runCatching {
        // If either filter fetch throws, coroutineScope cancels the other tasks and runCatching
        // turns the error into a failed Result.
        coroutineScope {
            val mDef = async { fetchH5Filter(type = 2, filterType = "RECOMMEND", language = language, perPage = 20) }
            val tDef = async { fetchH5Filter(type = 5, filterType = "RECOMMEND", language = language, perPage = 20) }
            // Dubbed titles are searched by the bracketed language tag; a failed search yields no items
            val sDef = async { search("[$language]", 0).getOrDefault(emptyList()) }

            // Items are re-tagged by the request that returned them, so each section carries one
            // media type.
            val mItems = mDef.await().map { it.copy(type = MediaType.MOVIE) }
            val tItems = tDef.await().map { it.copy(type = MediaType.TV_SERIES) }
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
                featured = combined.take(5),
                sections = sections
            )
        }
    }
}

/**
 * Any exception from the post becomes null.
 */
suspend fun MovieRepository.genreTopDef(isMovies: Boolean): JsonObject? = runCatching {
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

private object YearDescendingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        compareValues(b.year.toIntOrNull() ?: 0, a.year.toIntOrNull() ?: 0)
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
