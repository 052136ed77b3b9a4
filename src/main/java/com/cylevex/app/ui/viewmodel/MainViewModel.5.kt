/*
 * Backs the app's main screens, with one piece of mutable state each for playback, the movie and
 * TV catalogs, and search. The UI calls these methods, and each one updates its own state by
 * copying the current value. Catalog loads and search results come from MovieRepository, while
 * settings, downloads, watch history and recent searches are stored through ClickSubPreferences.
 * Search is debounced: each new query cancels the pending job before it starts another.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = ClickSubPreferences(application)
    private val repository = MovieRepository(application)

    /**
     * The playOfflineDownload method replaces this value outright, without copying it.
     */
    private val _watchState = MutableStateFlow(WatchUiState())

    // ── Downloads ───────────────────────────────────────────────────────────

    fun playOfflineDownload(item: DownloadedItem) {
        // If the download has no local URI yet, showToast is called and the current watch state is
        // left unchanged.
        if (item.localUri.isBlank()) {
            showToast("Offline file not ready yet")
            return
        }
        // The local file is wrapped as a stream with a single source, so offline playback uses the
        // same stream model as online playback.
        val localStream = StreamResponse(
            subjectId = item.subjectId,
            title = item.title,
            sources = listOf(StreamSource(quality = item.quality, url = item.localUri, format = "mp4", label = "Offline Storage"))
        )
        // A new WatchUiState is built, so any field not set here goes back to its default instead
        // of keeping a value from the title shown before.
        _watchState.value = WatchUiState(
            subjectId = item.subjectId,
            title = item.title,
            posterUrl = item.posterUrl,
            backdropUrl = item.backdropUrl,
            mediaType = item.mediaType,
            season = item.season,
            episode = item.episode,
            stream = localStream,
            loading = false
        )
    }

    fun deleteDownload(item: DownloadedItem) {
        viewModelScope.launch {
            runCatching {
                // Only positive ids go to DownloadManager. runCatching stops a failed removal from
                // skipping the steps below, so the entry is always removed from preferences.
                if (item.downloadId > 0) {
                    val dm = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.remove(item.downloadId)
                }
            }
            prefs.removeDownload(item.downloadId, item.subjectId)
            showToast("Removed from Downloads")
        }
    }

    // ── Settings ────────────────────────────────────────────────────────────

    fun clearWatchHistory() {
        viewModelScope.launch {
            prefs.clearWatchHistory()
            showToast("Watch history cleared")
        }
    }

    fun setWifiOnlyDownload(enabled: Boolean) {
        viewModelScope.launch { prefs.setWifiOnlyDownload(enabled) }
    }

    fun setPreferredSubLang(lang: String) {
        viewModelScope.launch { prefs.setPreferredSubLang(lang) }
    }

    // ── Catalog ─────────────────────────────────────────────────────────────

    private val _moviesState = MutableStateFlow(CatalogUiState())
    private val _tvShowsState = MutableStateFlow(CatalogUiState())

    /**
     * The default argument reads the current genre, so a call with no argument reloads the genre
     * already selected.
     */
    fun loadMoviesPage(genre: String = _moviesState.value.selectedGenre) {
        viewModelScope.launch {
            // The genre and loading flag are set before the request, and the old error is cleared.
            // The later copy keeps this genre.
            _moviesState.value = _moviesState.value.copy(loading = true, error = null, selectedGenre = genre)
            repository.loadCatalogPage(isMovie = true, genre = genre)
                .onSuccess { feed -> _moviesState.value = _moviesState.value.copy(loading = false, feed = feed) }
                .onFailure { err -> _moviesState.value = _moviesState.value.copy(loading = false, error = err.localizedMessage ?: "Failed to load movies") }
        }
    }

    /**
     * Works the same way as loadMoviesPage, but loads with isMovie = false into the TV state.
     */
    fun loadTvShowsPage(genre: String = _tvShowsState.value.selectedGenre) {
        viewModelScope.launch {
            _tvShowsState.value = _tvShowsState.value.copy(loading = true, error = null, selectedGenre = genre)
            repository.loadCatalogPage(isMovie = false, genre = genre)
                .onSuccess { feed -> _tvShowsState.value = _tvShowsState.value.copy(loading = false, feed = feed) }
                .onFailure { err -> _tvShowsState.value = _tvShowsState.value.copy(loading = false, error = err.localizedMessage ?: "Failed to load TV shows") }
        }
    }

    // ── Search ──────────────────────────────────────────────────────────────

    private val _searchState = MutableStateFlow(SearchUiState())
    private var searchJob: Job? = null

    fun onSearchTypeChange(subjectType: Int) {
        _searchState.value = _searchState.value.copy(subjectTypeFilter = subjectType)
        // A changed filter only starts a new search when there is a query to search for.
        if (_searchState.value.query.isNotBlank()) onSearchQueryChange(_searchState.value.query)
    }

    fun onSearchQueryChange(query: String) {
        _searchState.value = _searchState.value.copy(query = query, error = null)
        // With a 350 ms delay, typing "a" and then "ab" 200 ms later cancels the "a" job during
        // its delay. Only "ab" reaches the repository.
        searchJob?.cancel()
        if (query.isBlank()) {
            // A blank query clears the results and stops loading. The cancel above has already
            // dropped any search in progress.
            _searchState.value = _searchState.value.copy(items = emptyList(), loading = false)
            return
        }
        // The filter is read now, so the job uses the value from the time of the call, not from
        // when it runs.
        val typeFilter = _searchState.value.subjectTypeFilter
        searchJob = viewModelScope.launch {
            delay(350) // debounce
            _searchState.value = _searchState.value.copy(loading = true)
            repository.search(query.trim(), subjectType = typeFilter)
                .onSuccess { items ->
                    prefs.addRecentSearch(query.trim())
                    _searchState.value = _searchState.value.copy(loading = false, items = items, error = null)
                }
                .onFailure { err -> _searchState.value = _searchState.value.copy(loading = false, error = err.localizedMessage ?: "Search failed") }
        }
    }
}
