/*
 * Runs three searches at once, merges them with H5 results first, keeps one item per subjectId,
 * optionally narrows to one media type, then ranks the items by how closely their names match the
 * query.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchCandidates(
    cleanQuery: String,
    payload: Map<String, Any>,
    baseUrl: String,
    repository: MovieRepository,
    subjectType: Int
): List<MediaItem> {
    // All three fetches start before any await, so they run at the same time.
    val v2Deferred = async { searchV2(payload, baseUrl) }
    val v1Deferred = async { searchV1(payload, baseUrl) }
    val h5Deferred = async { repository.h5Search(cleanQuery, subjectType) }

    // The order of concatenation decides which duplicate distinctBy keeps: H5 wins over V2, and V2
    // wins over V1.
    val allCandidates = h5Deferred.await() + v2Deferred.await() + v1Deferred.await()

    // Deduplicate by subjectId after merging
    var results = allCandidates.distinctBy { it.subjectId }

    // If a type filter is selected (TV=2, any other non-zero value means Movie),
    // filter results to only show that type.
    if (subjectType != 0) {
        val targetType = if (subjectType == 2) MediaType.TV_SERIES else MediaType.MOVIE
        val filtered = results.filter { it.mediaType == targetType }
        // Only apply the filter if there are results left after filtering.
        // If the filter removes ALL results, show all results rather than an empty screen.
        if (filtered.isNotEmpty()) {
            results = filtered
        }
    }

    // Sort: Prioritize exact matches first, then partial matching
    val lowerQ = cleanQuery.lowercase()
    // sortedByDescending is stable, so items with equal scores keep their merge order; for the
    // query "up", "Up" scores 3, "Upgrade" scores 2 and "Cloud Up" scores 1.
    return results.sortedByDescending { item ->
        val name = item.title.lowercase()
        when {
            name == lowerQ -> 3
            name.startsWith(lowerQ) -> 2
            name.contains(lowerQ) -> 1
            else -> 0
        }
    }
}
