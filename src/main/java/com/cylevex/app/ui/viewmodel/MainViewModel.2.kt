package com.cylevex.app.ui.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ConnectionStatus
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.repository.DemoCatalog
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the home and search screen state in StateFlows owned by the ViewModel. loadHome fills the
 * feed, the two filter setters change only selection fields, and filteredHomeFeed derives the
 * visible feed from the current state each time it is called.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = ClickSubPreferences(application)
    private val repository = MovieRepository(application)

    private val _homeState = MutableStateFlow(HomeUiState())
    private val _searchState = MutableStateFlow(SearchUiState())
    /**
     * Starts as CONNECTED before any load has run; loadHome then sets CONNECTED or ERROR from the
     * repository result.
     */
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.CONNECTED)
    /**
     * Null means no message is pending. Because StateFlow skips equal values, showing the same
     * text twice without clearToast in between emits nothing new.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Every 2s, queries DownloadManager for each DOWNLOADING row and writes the
     * status, percent and local URI back into the prefs when they changed.
     */
    private fun startDownloadProgressPoller() {
        // The loop runs until viewModelScope is cancelled. The delay at the end is the suspension
        // point where that cancellation takes effect.
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            while (true) {
                // The list is re-read on every pass, so rows added or changed since the last tick
                // are picked up. Rows with a downloadId of 0 or less are skipped.
                val items = downloads.value.filter {
                    it.status == "DOWNLOADING" && it.downloadId > 0
                }
                // runCatching wraps each row, so a failing query for one download does not stop
                // the others or end the loop.
                items.forEach { item ->
                    runCatching {
                        val q = android.app.DownloadManager.Query().setFilterById(item.downloadId)
                        // A null cursor or an empty result leaves the stored row unchanged.
                        dm.query(q)?.use { cur ->
                            if (!cur.moveToFirst()) return@runCatching
                            // getColumnIndex returns -1 for an absent column, so each read below
                            // falls back to a default instead of throwing.
                            val sIdx = cur.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
                            val bIdx = cur.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val tIdx = cur.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val uIdx = cur.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI)
                            // Only SUCCESSFUL and FAILED change the state; pending, running and
                            // paused all stay DOWNLOADING. A missing status column counts as
                            // running.
                            val nextStatus = when (if (sIdx >= 0) cur.getInt(sIdx) else android.app.DownloadManager.STATUS_RUNNING) {
                                android.app.DownloadManager.STATUS_SUCCESSFUL -> "COMPLETED"
                                android.app.DownloadManager.STATUS_FAILED -> "FAILED"
                                else -> "DOWNLOADING"
                            }
                            val downloaded = if (bIdx >= 0) cur.getLong(bIdx) else 0L
                            val total = if (tIdx >= 0) cur.getLong(tIdx) else 0L
                            // Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25. A total
                            // of 0 or less, for example -1 before the size is known, keeps the
                            // previous percent.
                            val progress = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else item.progressPercent
                            // A null local URI becomes an empty string, which counts as a change
                            // if a URI was stored earlier.
                            val localUri = if (uIdx >= 0) cur.getString(uIdx) ?: "" else item.localUri
                            // Only write when something actually changed.
                            if (nextStatus != item.status || progress != item.progressPercent || localUri != item.localUri) {
                                // Progress is forced to 100 on completion, even if the byte counts
                                // never reached the total.
                                prefs.upsertDownload(
                                    item.copy(
                                        status = nextStatus,
                                        progressPercent = if (nextStatus == "COMPLETED") 100 else progress,
                                        downloadedBytes = downloaded,
                                        totalBytes = total,
                                        localUri = localUri
                                    )
                                )
                            }
                        }
                    }
                }
                delay(2_000)
            }
        }
    }

    fun clearToast() { _toastMessage.value = null }
    fun showToast(msg: String) { _toastMessage.value = msg }

    fun loadHome() {
        viewModelScope.launch {
            // Clears any earlier error and marks loading before the suspending call, so the UI can
            // show a loading state during the fetch.
            _homeState.value = _homeState.value.copy(isLoading = true, error = null)
            // On failure the DemoCatalog feed is used with isOffline set and the error text kept,
            // so the screen still has content. Search items are seeded only on this failure path.
            repository.loadHomeFeed()
                .onSuccess { feed ->
                    _connectionStatus.value = ConnectionStatus.CONNECTED
                    // A success clears the isOffline flag that an earlier failure may have set.
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        feed = feed,
                        error = null,
                        isOffline = false
                    )
                }
                .onFailure { ex ->
                    _connectionStatus.value = ConnectionStatus.ERROR
                    // Fall back to the built-in demo feed when the API call fails.
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        feed = DemoCatalog.getHomeFeed(),
                        error = ex.localizedMessage ?: "Failed to connect to Moviebox-API",
                        isOffline = true
                    )
                    // Preload search items so they are searchable right away
                    _searchState.value = _searchState.value.copy(
                        items = DemoCatalog.allItems()
                    )
                }
        }
    }

    fun setHomeFilter(filter: HomeFilter) {
        // Changing the filter always clears the selected category.
        _homeState.value = _homeState.value.copy(filter = filter, selectedCategory = null)
    }

    fun setCategoryFilter(category: String?) {
        // Null clears the category selection but keeps the current filter.
        _homeState.value = _homeState.value.copy(selectedCategory = category)
    }

    fun filteredHomeFeed(): HomeFeed {
        // The state is read once, so hero items and sections are filtered against the same
        // snapshot.
        val s = _homeState.value
        val filter = s.filter
        val category = s.selectedCategory

        // If no hero item matches, all hero items are kept, so filtering never empties a non-empty
        // hero list.
        val heroItems = s.feed.heroItems.filter { item ->
            filteredHomeFeedMatches(filter, this, category, item)
        }.ifEmpty { s.feed.heroItems }

        // Unlike hero items, a section with no matching items is dropped entirely. A section of
        // five items with two matches keeps just those two.
        val sections = s.feed.sections.mapNotNull { section ->
            val items = section.items.filter { item ->
                filteredHomeFeedMatches(filter, this, category, item)
            }
            if (items.isEmpty()) null else section.copy(items = items)
        }

        // A new HomeFeed is built; _homeState itself is never changed by filtering.
        return HomeFeed(heroItems = heroItems, sections = sections)
    }

}
