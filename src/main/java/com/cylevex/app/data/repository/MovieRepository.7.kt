/*
 * Loads home sections, filtered lists, search results, trending lists and media details through
 * MovieBoxInternalClient. The public methods wrap their work in runCatching, so callers get a
 * Result instead of an exception. Search keeps one best candidate and, if it has no subject id,
 * fills it in from a detail lookup. Trending tries the ranking endpoint first and uses the daily
 * recommendations if that gives nothing.
 */
package com.cylevex.app.data.repository

import android.content.Context
import android.net.Uri
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class MovieRepository(private val context: Context) {

    /** H5 home sections, loaded on the IO dispatcher. */
    internal suspend fun fetchH5Home(): HomeFeed = withContext(Dispatchers.IO) {
        H5FeedMapper.fetchHome(MovieBoxInternalClient.baseUrl)
    }

    /**
     * Always asks for page 1. With the defaults, both year bounds are sent as 0.
     */
    private suspend fun fetchH5Filter(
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
     * type. The page size of 40 goes under both perPage and pageSize. The list returned holds at
     * most one item.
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
            val bestCandidate = searchScope(cleanQuery, payload, baseUrl)
                ?: return@coroutineScope emptyList()

            // A candidate without a subject id is completed from its detail.
            val finalItem = if (bestCandidate.subjectId.isBlank()) {
                // The detail lookup is keyed by the candidate's title. A failure comes back as a
                // Result, so getOrElse handles it instead of it reaching the outer runCatching.
                getDetail(bestCandidate.title).map { detail ->
                    bestCandidate.copy(
                        subjectId = detail.subjectId,
                        trailerId = detail.trailerId ?: bestCandidate.trailerId,
                        downloadUrl = detail.downloadUrl ?: bestCandidate.downloadUrl,
                        rating = if (bestCandidate.rating == "N/A") detail.rating else bestCandidate.rating,
                        genre = bestCandidate.genre
                    )
                }.getOrElse {
                    // Fall back to a download URL embedded in the poster URL,
                    // accepted only for the allowed hosts.
                    val m = Rosetta.COVER_PROXY_PREFIX.matcher(bestCandidate.posterUrl.orEmpty())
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
                    // Replaces any download URL the candidate already had, with null when nothing
                    // valid was found.
                    bestCandidate.copy(downloadUrl = embeddedUrl)
                }
            } else {
                bestCandidate
            }
            listOf(finalItem)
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
            ) as JsonObject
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
            ) as JsonObject
            results = MovieboxJsonParser.extractMediaList(dailyResp, baseUrl)
        }
        results
    }

    suspend fun getDetail(subjectId: String): Result<MediaDetail> = runCatching {
        val baseUrl = MovieBoxInternalClient.baseUrl
        coroutineScope {
            // coroutineScope waits for any coroutines detailScope starts before returning. Their
            // exceptions end up in the Result.
            detailScope(subjectId, baseUrl)
        }
    }

}
