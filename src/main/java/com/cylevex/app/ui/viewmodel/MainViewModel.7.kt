/*
 * Backs the title detail, playback, download and settings actions. Each public method launches a
 * coroutine in viewModelScope that calls the repository, preferences or shop client, then writes
 * the outcome into private state flows or shows a toast. Detail loading fills _detailState, and
 * stream resolution raises its isResolvingStream flag before handing the resolved StreamResponse
 * to a callback. downloadStream builds on resolveStreamAndPlay: it picks a stream, enqueues it
 * with the system DownloadManager and reports it to the shop client. Connection testing moves
 * _connectionStatus through CHECKING to CONNECTED or ERROR, with one retry after a failover call.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ConnectionStatus
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application can build the preferences store that the shop client
 * also receives.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = ClickSubPreferences(application)
    private val repository = MovieRepository()
    private val shopClient = ClickSubShopClient(prefs)

    /**
     * Holds false until the preference flow emits, and stops collecting 5 seconds after the last
     * subscriber leaves; downloadStream reads .value directly, so it sees false if nothing was
     * ever collected.
     */
    val wifiOnlyDownload: StateFlow<Boolean> = prefs.isWifiOnlyDownload
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false)

    private val _detailState = MutableStateFlow(DetailUiState())

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.IDLE)

    fun loadDetail(subjectId: String, fallbackItem: MediaItem?) {
        viewModelScope.launch {
            try {
                _detailState.value = DetailUiState(isLoading = true, error = null)
                // When the fetch fails, getOrDefault falls back to fallbackItem, so resolved is
                // null only when that fallback is also null, which leads to the error state.
                val resolved = repository.fetchMovieDetail(subjectId).getOrDefault(fallbackItem)
                if (resolved != null) {
                    // Replaces the whole state, so a season chosen earlier goes back to 1 and
                    // isResolvingStream returns to its default.
                    _detailState.value = DetailUiState(
                        isLoading = false,
                        movie = resolved,
                        season = 1
                    )
                } else {
                    _detailState.value = DetailUiState(isLoading = false, error = "Failed to load title detail")
                }
            } catch (e: Exception) {
                _detailState.value = DetailUiState(isLoading = false, error = e.localizedMessage ?: "Failed to load title detail")
            }
        }
    }

    fun selectSeason(season: Int) {
        // copy keeps movie, loading and error fields as they are and changes only season.
        _detailState.value = _detailState.value.copy(season = season)
    }

    fun resolveStreamAndPlay(
        subjectId: String,
        season: Int = 0,
        episode: Int = 0,
        onReady: (StreamResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // error is cleared first so a stale message does not outlive a new attempt.
                _detailState.value = _detailState.value.copy(isResolvingStream = true, error = null)
                val result = repository.fetchDetailAndStream(subjectId, season, episode)
                // The flag is cleared before branching, so the spinner stops on both a null and a
                // non-null result; a thrown exception clears it in the catch instead.
                _detailState.value = _detailState.value.copy(isResolvingStream = false)
                if (result != null) {
                    // Only the second component of the result reaches the callback.
                    onReady(result.second)
                } else {
                    showToast("Failed to load direct playable stream link.")
                }
            } catch (e: Exception) {
                // Unlike the null branch, which shows a toast, an exception surfaces through the
                // error field.
                _detailState.value = _detailState.value.copy(isResolvingStream = false, error = e.localizedMessage)
            }
        }
    }

    fun downloadStream(
        context: Context,
        subjectId: String,
        title: String,
        season: Int = 0,
        episode: Int = 0,
        posterUrl: String = "",
        backdropUrl: String = "",
        mediaType: MediaType = MediaType.MOVIE
    ) {
        // The download code runs only if resolution returns a result; otherwise the toast or error
        // from resolveStreamAndPlay is the only feedback.
        resolveStreamAndPlay(subjectId, season, episode) { streamRes ->
            // Select direct mp4 download stream
            val videoStream = streamRes.streams.find { it.format.equals("mp4", ignoreCase = true) || it.url.contains(".mp4", ignoreCase = true) }
                ?: streamRes.streams.firstOrNull()

            // The search prefers a format of mp4 or a URL containing .mp4, else the first stream;
            // videoStream is null only when the stream list is empty.
            if (videoStream != null) {
                try {
                    // Every character other than a letter, digit, dot, underscore or hyphen
                    // becomes an underscore, e.g. "Dune: Part 2" gives "Dune__Part_2".
                    val safeFilename = title.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    // Both numbers must be positive: season 2, episode 5 gives "_S2E5", while the
                    // defaults of 0 give an empty label.
                    val seLabel = if (season > 0 && episode > 0) "_S${season}E${episode}" else ""
                    // trim drops the trailing space that "$title $seLabel" leaves when the label
                    // is empty.
                    val request = DownloadManager.Request(Uri.parse(videoStream.url))
                        .setTitle("$title $seLabel".trim())
                        .setDescription("Downloading via ClickSub (${videoStream.quality})")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ClickSub_${safeFilename}${seLabel}.mp4")

                    // Without this call the request keeps DownloadManager's default of allowing
                    // any network.
                    if (wifiOnlyDownload.value) {
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                    }

                    // Attach the stream's request headers
                    videoStream.headers.forEach { (key, value) ->
                        request.addRequestHeader(key, value)
                    }

                    // enqueue hands the transfer to the system service, which carries it out
                    // outside this coroutine.
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = dm.enqueue(request)

                    // Register the started download
                    viewModelScope.launch {
                        repository.fetchFileCaptions(subjectId).getOrDefault(emptyList())
                        
                        // A season or episode of 0 is sent as null, so a movie download reports
                        // neither.
                        shopClient.trackDownload(
                            sourceId = subjectId,
                            quality = videoStream.quality,
                            fileSize = videoStream.size,
                            season = if (season > 0) season else null,
                            episode = if (episode > 0) episode else null
                        )
                    }
                    
                    // Shown right after enqueue, without waiting for the tracking coroutine above.
                    showToast("Offline download started: $title (${videoStream.quality})")
                } catch (e: Throwable) {
                    showToast("Download failed: ${e.localizedMessage}")
                }
            } else {
                showToast("No downloadable stream available")
            }
        }
    }

    fun toggleMyList(item: MediaItem) {
        viewModelScope.launch {
            // Update locally
            prefs.toggleMyList(item)
            // If signed in to the shop, sync the remote watchlist
            if (ClickSubShopClient.isClickSubId(item.subjectId) && shopClient.authToken.isNotBlank()) {
                // Remote sync runs only for ids that isClickSubId accepts, with a non-blank token;
                // runCatching discards a failed sync and keeps the local toggle.
                runCatching {
                    shopClient.toggleList(item.subjectId)
                }
            }
        }
    }

    /**
     * Preference writes run in viewModelScope, so they are cancelled if the ViewModel is cleared
     * before they finish.
     */
    fun removeWatchProgress(subjectId: String) {
        viewModelScope.launch {
            prefs.removeWatchProgress(subjectId)
        }
    }

    fun setActiveProfile(profileId: String) {
        viewModelScope.launch {
            prefs.setActiveProfile(profileId)
        }
    }

    fun updateBaseUrlAndTest(newUrl: String) {
        viewModelScope.launch {
            _connectionStatus.value = ConnectionStatus.CHECKING
            // newUrl is not used.
            val result = repository.testConnection()
            // A thrown failure ends the check at once, so only a successful false result leads on
            // to the failover.
            if (result.isFailure) {
                _connectionStatus.value = ConnectionStatus.ERROR
                showToast("Connection failed: ${result.exceptionOrNull()?.localizedMessage}")
                return@launch
            }
            val isOnline = result.getOrDefault(false)
            if (!isOnline) {
                // Try a GSLB failover before re-testing
                MovieBoxInternalClient.tryGslbFailover()
            }
            // Re-test the connection
            val retry = repository.testConnection().getOrDefault(false)
            // The second test alone decides the status; a failed Result counts as false through
            // getOrDefault, and the test runs again even when the first one returned true.
            _connectionStatus.value = if (retry) ConnectionStatus.CONNECTED else ConnectionStatus.ERROR
            if (retry) {
                showToast("Connected to MovieBox Internal API!")
                // Home and trending content reload only after a confirmed connection.
                loadHome()
                loadTrendingForSearch()
            } else {
                showToast("Gateway unreachable — check internet connection")
            }
        }
    }

    fun setDefaultQuality(quality: String) {
        viewModelScope.launch {
            prefs.setDefaultQuality(quality)
        }
    }

}
