/*
 * Builds one title's detail by fetching detail, season and related JSON at the same time and
 * parsing each. Non-empty season and related lists are then laid over the parsed base detail.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieboxJsonParser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchMediaDetail(
    repository: MovieRepository,
    subjectId: String,
    baseUrl: String
): MediaDetail = coroutineScope {
    // All three requests start before any await, so the total wait is about as long as the slowest
    // one. An exception in any child fails the whole scope.
    val detailJsonDeferred = async { fetchDetail(subjectId) }
    val seasonsJsonDeferred = async { fetchSeasonsJson(subjectId) }
    val relatedJsonDeferred = async { fetchRelated(subjectId) }
    val baseDetail = MovieboxJsonParser.parseDetail(
        detailJsonDeferred.await(), subjectId, baseUrl
    )
    // A null seasons response, such as from a failed request, becomes an empty list. The base
    // detail's seasons and media type are then kept.
    val internalSeasons = seasonsJsonDeferred.await()
        ?.let { repository.parseInternalSeasons(it) } ?: emptyList()
    val relatedItems = relatedJsonDeferred.await()
        ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()
    // Any season info from the internal API marks the title as a series
    baseDetail.copy(
        seasons = if (internalSeasons.isNotEmpty()) internalSeasons else baseDetail.seasons,
        related = if (relatedItems.isNotEmpty()) relatedItems else baseDetail.related,
        mediaType = if (internalSeasons.isNotEmpty()) MediaType.TV_SERIES else baseDetail.mediaType
    )
}
