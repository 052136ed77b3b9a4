/*
 * Fills the detail screen state for one subject, choosing the source by its id. Ids starting with
 * "demo_" come from DemoCatalog, ClickSub ids from the shop client, and all other ids from the
 * repository. Remote loads first publish a loading state. They then replace it with one of two
 * results: the fetched detail with its blank fields patched from the list item, or a minimal
 * detail built from that item together with an error.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.repository.DemoCatalog

internal suspend fun MainViewModel.loadDetail(subjectId: String, fallbackItem: MediaItem?) {
    // Demo ids skip both the loading state and any network call, and the function returns at once.
    if (subjectId.startsWith("demo_")) {
        val fallback = DemoCatalog.detailFor(subjectId)
        _detailState.value = DetailUiState(isLoading = false, detail = fallback, selectedSeason = fallback.seasons.firstOrNull()?.seasonNumber ?: 1)
        return
    }
    // Replacing the whole state clears any detail or error left over from a previously viewed
    // subject while this one loads.
    _detailState.value = DetailUiState(isLoading = true)
    if (ClickSubShopClient.isClickSubId(subjectId)) {
        // runCatching turns an exception thrown by getVideoDetail into a failed Result, so both
        // sources share the same success and failure handling.
        runCatching { shopClient.getVideoDetail(subjectId) }
            .onSuccess { bundle ->
                var d = bundle.detail
                // Blank fields of the loaded detail are filled from the list item
                if (fallbackItem != null) {
                    d = d.copy(
                        title = if (d.title.isBlank()) fallbackItem.title else d.title,
                        description = if (d.description.isBlank()) fallbackItem.description else d.description,
                        posterUrl = if (d.posterUrl.isBlank()) fallbackItem.posterUrl else d.posterUrl,
                        backdropUrl = if (d.backdropUrl.isBlank()) fallbackItem.backdropUrl else d.backdropUrl,
                        rating = if (d.rating.isBlank()) fallbackItem.rating else d.rating,
                        year = if (d.year.isBlank()) fallbackItem.year else d.year
                    )
                }
                _detailState.value = DetailUiState(isLoading = false, detail = d, selectedSeason = d.seasons.firstOrNull()?.seasonNumber ?: 1)
            }
            .onFailure { error ->
                val fallbackDetail = fallbackItem?.let {
                    // With no list item there is nothing to fall back on, and detail stays null.
                    // With one, only the item's basic fields are carried over, and the other
                    // fields keep the MediaDetail defaults.
                    MediaDetail(
                        subjectId = it.subjectId,
                        title = it.title,
                        description = it.description,
                        posterUrl = it.posterUrl,
                        backdropUrl = it.backdropUrl,
                        rating = it.rating,
                        year = it.year,
                        genres = it.genres,
                        mediaType = it.mediaType
                    )
                }
                // The error is always set on this path. It falls back to fixed text when the
                // exception has no message.
                _detailState.value = DetailUiState(isLoading = false, detail = fallbackDetail, error = error.localizedMessage ?: "Failed to load details")
            }
    } else {
        // repository.getDetail already returns a Result, so this path needs no runCatching.
        repository.getDetail(subjectId)
            .onSuccess { detail ->
                var d = detail
                // This is the same blank-field patching as the ClickSub path: a blank rating takes
                // the item's rating, and a non-blank rating is kept.
                if (fallbackItem != null) {
                    d = d.copy(
                        title = if (d.title.isBlank()) fallbackItem.title else d.title,
                        description = if (d.description.isBlank()) fallbackItem.description else d.description,
                        posterUrl = if (d.posterUrl.isBlank()) fallbackItem.posterUrl else d.posterUrl,
                        backdropUrl = if (d.backdropUrl.isBlank()) fallbackItem.backdropUrl else d.backdropUrl,
                        rating = if (d.rating.isBlank()) fallbackItem.rating else d.rating,
                        year = if (d.year.isBlank()) fallbackItem.year else d.year
                    )
                }
                _detailState.value = DetailUiState(isLoading = false, detail = d, selectedSeason = d.seasons.firstOrNull()?.seasonNumber ?: 1)
            }
            .onFailure { error ->
                val fallbackDetail = fallbackItem?.let {
                    MediaDetail(
                        subjectId = it.subjectId,
                        title = it.title,
                        description = it.description,
                        posterUrl = it.posterUrl,
                        backdropUrl = it.backdropUrl,
                        rating = it.rating,
                        year = it.year,
                        genres = it.genres,
                        mediaType = it.mediaType
                    )
                }
                // When a fallback detail exists, the error is the exception's message, which may
                // be null. Without one, a null message becomes the default text, so the screen
                // never ends up with neither a detail nor an error.
                _detailState.value = DetailUiState(
                    isLoading = false,
                    detail = fallbackDetail,
                    error = if (fallbackDetail != null) error.localizedMessage else error.localizedMessage ?: "Failed to load details"
                )
            }
    }
}
