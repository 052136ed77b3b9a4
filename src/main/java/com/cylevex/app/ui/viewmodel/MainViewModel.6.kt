/*
 * Holds the UI state of the home, search, detail and watch screens as state flows and drives the
 * watch page from opening to closing. openWatch resolves a stream, then builds the watch state
 * from the given title, any matching loaded detail and a pool of other titles taken from the home
 * feed and trending search results, and preloads that pool. Episode or dub switches, fullscreen
 * changes and loading flags all copy the existing watch state, so they only take effect between
 * openWatch and closeWatch. saveWatchProgress stores positions locally and may also send them to
 * the shop server.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MovieRepository()
    private val prefs = ClickSubPreferences(application)
    private val shopClient = ClickSubShopClient()

    private val _homeState = MutableStateFlow(HomeUiState(isLoading = true))
    private val _searchState = MutableStateFlow(SearchUiState())
    private val _detailState = MutableStateFlow(DetailUiState())
    /**
     * Null means no watch page is open; every later update uses a safe-call copy, so it leaves a
     * null state as it is.
     */
    private val _watchState = MutableStateFlow<WatchUiState?>(null)

    /** Resolve a stream and open the watch page with it. */
    fun openWatch(
        subjectId: String,
        title: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: MediaType,
        season: Int,
        episode: Int,
        startPosMs: Long,
    ) {
        // The pool lists feed items before trending ones, drops the current title, keeps the first
        // entry for each subjectId and caps the result at 15. For example, 12 feed items plus 10
        // trending items, with 3 repeats and the current title among them, give 18 unique others,
        // cut to 15.
        resolveStreamAndPlay(subjectId, season, episode) { streamRes ->
            val pool = (_homeState.value.feed.sections.flatMap { it.items } + _searchState.value.trending)
                .filter { it.subjectId != subjectId }
                .distinctBy { it.subjectId }
                .take(15)
            // Detail is kept only if it belongs to this subject, so the watch page never shows the
            // detail of a different title.
            val detail = _detailState.value.detail?.takeIf { it.subjectId == subjectId }
            _watchState.value = WatchUiState(
                subjectId = subjectId,
                title = title,
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                mediaType = mediaType,
                season = season,
                episode = episode,
                startPosMs = startPosMs,
                streamRes = streamRes,
                detail = detail,
                contentPool = pool,
                isFullscreen = false,
            )
            // Preloading runs in its own coroutine after the state is set, so the page can show
            // before it finishes; `this` is that new coroutine's scope.
            viewModelScope.launch { preloadWatchPool(subjectId, this, pool) }
        }
    }

    /** Audio/episode switch ON THE WATCH PAGE: resolve the new stream but keep the player on screen. */
    fun switchWatchEpisodeOrDub(newSubjectId: String, season: Int, episode: Int, keepPositionMs: Long = 0L) {
        // With no watch page open, the switch is ignored before any network call.
        val current = _watchState.value ?: return
        viewModelScope.launch {
            _watchState.value = current.copy(isLoading = true)
            val resultRes = if (ClickSubShopClient.isClickSubId(newSubjectId)) {
                runCatching { shopClient.getVideoPlay(newSubjectId) }
            } else {
                // Fall back to the shop's MovieBox source when the repository has no streams.
                val mov = repository.getStream(newSubjectId, season, episode)
                // A failed result, a null stream list and an empty list all trigger the fallback.
                if (mov.getOrNull()?.streams?.isNotEmpty() != true) {
                    val mb = runCatching { shopClient.getMovieBoxPlay(newSubjectId, season, episode) }
                    // If the fallback also fails or is empty, the repository result is kept, and
                    // the empty or failure branch below handles it.
                    if (mb.getOrNull()?.streams?.isNotEmpty() == true) mb else mov
                } else mov
            }
            resultRes.fold(
                onSuccess = { res ->
                    if (res.streams.isEmpty()) {
                        // The latest value is read rather than `current`, so a page closed during
                        // loading stays closed.
                        _watchState.value = _watchState.value?.copy(isLoading = false)
                        showToast("No streams found for selected audio/episode")
                    } else {
                        // For ClickSub titles, the stream at the episode's index is moved to the front.
                        val finalRes = if (ClickSubShopClient.isClickSubId(newSubjectId) && episode > 1 && episode - 1 < res.streams.size) {
                            // For example, episode 3 with streams [a, b, c, d] gives [c, a, b, d];
                            // episode 1, or an index past the list, keeps the order.
                            res.copy(streams = listOf(res.streams[episode - 1]) + res.streams.filterIndexed { i, _ -> i != episode - 1 })
                        } else res

                        // keepPositionMs defaults to 0, so playback of the new stream starts from
                        // the beginning unless a position is passed.
                        _watchState.value = _watchState.value?.copy(
                            subjectId = newSubjectId,
                            season = season,
                            episode = episode,
                            startPosMs = keepPositionMs,
                            streamRes = finalRes,
                            isLoading = false,
                        )
                    }
                },
                onFailure = {
                    _watchState.value = _watchState.value?.copy(isLoading = false)
                    showToast("Failed to load stream")
                },
            )
        }
    }

    /** Set the watch page's fullscreen flag. */
    fun setWatchFullscreen(fullscreen: Boolean) {
        // Does nothing when the watch page is closed.
        _watchState.value = _watchState.value?.copy(isFullscreen = fullscreen)
    }


    fun closeWatch() {
        _watchState.value = null
    }

    fun saveWatchProgress(
        subjectId: String,
        title: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: MediaType,
        season: Int,
        episode: Int,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Positions of zero or less are never saved, so a title that was opened but not played
        // leaves no progress entry.
        if (subjectId.isBlank() || positionMs <= 0) return
        viewModelScope.launch {
            prefs.saveWatchProgress(
                WatchProgress(
                    subjectId = subjectId,
                    title = title,
                    posterUrl = posterUrl,
                    backdropUrl = backdropUrl,
                    mediaType = mediaType,
                    season = season,
                    episode = episode,
                    positionMs = positionMs,
                    durationMs = durationMs,
                ),
            )
            // For ClickSub titles with a signed-in user, the position (in seconds) is also
            // sent to the shop server; failures are ignored.
            if (ClickSubShopClient.isClickSubId(subjectId) && shopClient.authToken.isNotBlank()) {
                // Integer division truncates, so 90,900 ms is sent as 90 seconds.
                runCatching {
                    shopClient.saveProgress(
                        contentId = subjectId,
                        positionSeconds = positionMs / 1000,
                        durationSeconds = durationMs / 1000,
                    )
                }
            }
        }
    }

    fun clearRecentSearches() {
        viewModelScope.launch { prefs.clearRecentSearches() }
    }

}
