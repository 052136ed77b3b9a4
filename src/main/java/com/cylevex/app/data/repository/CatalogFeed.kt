/*
 * Builds a movie or TV catalog feed by starting four fetches at once in one coroutineScope, then
 * awaiting them, tagging every item with mediaType, merging, removing duplicates by subjectId,
 * filtering by genre and ranking. Only the tab-operating call is wrapped in runCatching, so its
 * failure just gives no items. The ranked list fills both the single section and the featured
 * strip.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Catalog explorer: Hot + Recommend H5 filter, tab-operating, genreTopList. */
internal suspend fun CoroutineScope.loadCatalogFeed(
    isMovies: Boolean,
    repository: MovieRepository,
    tabId: Int,
    genre: String,
    mediaType: MediaType,
    baseUrl: String
): HomeFeed = coroutineScope {
    // Both filter requests differ only in the sort label; all fetches start before any await, so
    // they overlap.
    val hotDef = async { repository.fetchH5Filter(tabId, "Hottest", genre, perPage = 20) }
    val recDef = async { repository.fetchH5Filter(tabId, "RECOMMEND", genre, perPage = 20) }
    val tabDef = async {
        // Any failure, including a response that is not a JsonObject, becomes null and then an
        // empty list.
        runCatching {
            MovieBoxInternalClient.get(
                path = "/wefeed-mobile-bff/tab-operating",
                query = mapOf("tabId" to if (isMovies) "2" else "3", "page" to "1", "pageSize" to "20")
            )
        }.getOrNull()
    }
    val genreTopDef = async { repository.fetchGenreTop(isMovies) }
    val hotItems = hotDef.await().map { it.copy(mediaType = mediaType) }
    val recItems = recDef.await().map { it.copy(mediaType = mediaType) }
    val tabJson = tabDef.await()
    val tabItems = tabJson?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) }.orEmpty()
        .map { it.copy(mediaType = mediaType) }
    val genreTopJson = genreTopDef.await()
    val genreTopItems = genreTopJson?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) }.orEmpty()
        .map { it.copy(mediaType = mediaType) }

    // distinctBy keeps the first occurrence, so concatenation order decides which copy of a shared
    // subjectId survives, with hot items winning.
    val merged = (hotItems + recItems + tabItems + genreTopItems).distinctBy { it.subjectId }
    // Items without genre info are kept; fall back to the whole pool when nothing matches
    val filtered = if (genre != "ALL") {
        // Case-insensitive substring match, e.g. genre "drama" keeps ["Drama"] and [] but drops
        // ["Comedy"]; if only ["Comedy"] items exist, all are kept.
        merged.filter { item ->
            item.genres.any { it.contains(genre, ignoreCase = true) } || item.genres.isEmpty()
        }.ifEmpty { merged }
    } else {
        merged
    }
    // Movies and TV items alike are ranked by the rating-and-year score, highest first.
    val ranked = filtered.sortedWith(ScoreDescendingComparator())

    val sections = mutableListOf<HomeSection>()
    // An empty pool yields no section and an empty featured list.
    if (ranked.isNotEmpty()) {
        sections.add(
            HomeSection(
                title = "Explore All ${if (isMovies) "Movies" else "TV Series"}",
                items = ranked
            )
        )
    }
    // Featured holds the top five ranked items, or fewer, and they also appear in the section.
    HomeFeed(
        heroItems = ranked.take(5),
        sections = sections
    )
}
