/*
 * Keeps the state of every screen for one app session as StateFlows. Saved settings come from the
 * app's preferences as StateFlows that are shared eagerly and hold a fallback value until storage
 * emits. Each screen's state sits in a private MutableStateFlow that is exposed read-only. On
 * creation, one coroutine restores the saved server, device ID and session into the API and shop
 * clients, copies them into the account state, and then starts the loads in a fixed order. The
 * download progress poller starts apart from that coroutine.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.ClickSubApp
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.model.ConnectionStatus
import com.cylevex.app.data.remote.ApiClient
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.repository.MovieRepository
import com.cylevex.app.util.AppUpdateManager
import com.cylevex.app.util.AppUpdateState
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.data.model.ClickSubPlatform
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.repository.DemoCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var platformSearchJob: Job? = null
    private var searchJob: Job? = null

    /**
     * The cast throws ClassCastException if the Application is not ClickSubApp, so this view model
     * only works inside that application class.
     */
    internal val prefs = (application as ClickSubApp).preferences
    internal val repository = MovieRepository()
    internal val shopClient = ClickSubShopClient()

    /**
     * Eagerly starts collecting in viewModelScope at once, so value is readable before any screen
     * collects. Until the first read from preferences, value holds the fallback given here.
     */
    val baseUrl = prefs.baseUrlFlow.stateIn(viewModelScope, SharingStarted.Eagerly, ApiClient.DEFAULT_BASE_URL)
    val activeProfileId = prefs.activeProfileIdFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "main")
    val myList = prefs.myListFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val watchHistory = prefs.watchHistoryFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val recentSearches = prefs.recentSearchesFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val defaultQuality = prefs.defaultQualityFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "1080p")
    val autoPlayNext = prefs.autoPlayNextFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val wifiOnlyDownload = prefs.wifiOnlyDownloadFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val preferredSubLang = prefs.preferredSubLangFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "English")
    val downloads = prefs.downloadsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _homeState = MutableStateFlow(HomeUiState())
    val homeState: StateFlow<HomeUiState> = _homeState.asStateFlow()

    private val _searchState = MutableStateFlow(SearchUiState())
    val searchState: StateFlow<SearchUiState> = _searchState.asStateFlow()

    internal val _detailState = MutableStateFlow(DetailUiState())
    val detailState: StateFlow<DetailUiState> = _detailState.asStateFlow()

    private val _moviesState = MutableStateFlow(CatalogUiState())
    val moviesState: StateFlow<CatalogUiState> = _moviesState.asStateFlow()

    private val _tvShowsState = MutableStateFlow(CatalogUiState())
    val tvShowsState: StateFlow<CatalogUiState> = _tvShowsState.asStateFlow()

    private val _banglaDubState = MutableStateFlow(CatalogUiState())
    val banglaDubState: StateFlow<CatalogUiState> = _banglaDubState.asStateFlow()

    private val _indianState = MutableStateFlow(CatalogUiState())
    val indianState: StateFlow<CatalogUiState> = _indianState.asStateFlow()

    private val _liveTvState = MutableStateFlow(LiveTvUiState())
    val liveTvState: StateFlow<LiveTvUiState> = _liveTvState.asStateFlow()

    /**
     * Null means no playback state is set.
     */
    internal val _watchState = MutableStateFlow<WatchUiState?>(null)
    val watchState: StateFlow<WatchUiState?> = _watchState.asStateFlow()

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.UNKNOWN)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()
    /**
     * Null means no message is pending. Because StateFlow skips equal values, showing the same
     * text twice without clearToast in between emits nothing new.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Every update reads the current value and writes back a copy, so partial changes from
     * different actions do not wipe each other's fields.
     */
    internal val _accountState = MutableStateFlow(AccountUiState())
    val accountState: StateFlow<AccountUiState> = _accountState.asStateFlow()

    private val _platformsState = MutableStateFlow(PlatformsUiState())
    val platformsState: StateFlow<PlatformsUiState> = _platformsState.asStateFlow()

    private val _activePopup = MutableStateFlow<ClickSubPopup?>(null)
    val activePopup: StateFlow<ClickSubPopup?> = _activePopup.asStateFlow()

    internal val _accessGateTabRequest = MutableStateFlow<String?>(null)
    val accessGateTabRequest: StateFlow<String?> = _accessGateTabRequest.asStateFlow()

    private val _updateState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val updateState: StateFlow<AppUpdateState> = _updateState.asStateFlow()

    private val _dismissedUpdateCode = MutableStateFlow(0)
    val dismissedUpdateCode: StateFlow<Int> = _dismissedUpdateCode.asStateFlow()

    /**
     * A fixed list from the preferences companion, read once rather than observed.
     */
    val profiles = ClickSubPreferences.DEFAULT_PROFILES

    @Volatile
    private var currentScreenForPresence = "home"

    init {
        // Restore the saved server, device and session into the shop client before the first loads.
        viewModelScope.launch {
            // first() waits for the stored URL instead of reading baseUrl.value, which may still
            // hold the fallback. It runs before any load, so later requests go to the saved
            // server.
            ApiClient.setBaseUrl(prefs.baseUrlFlow.first())
            // The device ID and credentials are set on the shop client before the calls below, so
            // the session sync and the loads run with them.
            shopClient.deviceId = prefs.getOrCreateDeviceId()
            shopClient.authToken = prefs.clickSubTokenFlow.first()
            shopClient.guestPass = prefs.clickSubPassFlow.first()
            val savedPassExp = prefs.clickSubPassExpiresFlow.first()
            val savedUser = prefs.clickSubUserFlow.first()
            // copy keeps every other account field and replaces only the restored session values.
            _accountState.value = _accountState.value.copy(
                authToken = shopClient.authToken,
                guestPass = shopClient.guestPass,
                guestExpires = savedPassExp,
                user = savedUser,
            )
            // These run one after another in this coroutine, only after the restore above has
            // finished.
            loadHome()
            loadTrendingForSearch()
            loadLiveTv()
            syncAdminConfigAndSession()
            loadPlatforms()
            startPresenceAndPopupLoops()
        }
        // Outside the launched coroutine, so the poller starts at once without waiting for the
        // restore.
        startDownloadProgressPoller()
    }


    /*
     * Holds the home and search screen state in StateFlows owned by the ViewModel. loadHome fills the
     * feed, the two filter setters change only selection fields, and filteredHomeFeed derives the
     * visible feed from the current state each time it is called.
     */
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
            // On failure the DemoCatalog feed is used with isDemoMode set and the error text kept,
            // so the screen still has content. Search items are seeded only on this failure path.
            repository.loadHomeFeed()
                .onSuccess { feed ->
                    _connectionStatus.value = ConnectionStatus.CONNECTED
                    // A success clears the isDemoMode flag that an earlier failure may have set.
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        feed = feed,
                        error = null,
                        isDemoMode = false
                    )
                }
                .onFailure { ex ->
                    _connectionStatus.value = ConnectionStatus.ERROR
                    // Fall back to the built-in demo feed when the API call fails.
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        feed = DemoCatalog.homeFeed,
                        error = ex.localizedMessage ?: "Failed to connect to Moviebox-API",
                        isDemoMode = true
                    )
                    // Preload search items so they are searchable right away
                    _searchState.value = _searchState.value.copy(
                        results = DemoCatalog.allItems()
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
            filteredHomeFeedMatches(filter, category, item)
        }.ifEmpty { s.feed.heroItems }

        // Unlike hero items, a section with no matching items is dropped entirely. A section of
        // five items with two matches keeps just those two.
        val sections = s.feed.sections.mapNotNull { section ->
            val items = section.items.filter { item ->
                filteredHomeFeedMatches(filter, category, item)
            }
            if (items.isEmpty()) null else section.copy(items = items)
        }

        // A new HomeFeed is built; _homeState itself is never changed by filtering.
        return HomeFeed(heroItems = heroItems, sections = sections)
    }

    /*
     * Holds four separate screen states (home, search, Bangla dub, Indian), each a private
     * MutableStateFlow exposed as a read-only StateFlow; every loader updates its state with copy, so
     * fields it does not touch keep their previous values.
     */
    // Checks an item against the active home filter and, when given, a genre category.
    private fun filteredHomeFeedMatches(filter: HomeFilter, category: String?, item: MediaItem): Boolean {
        // INDIAN and PLATFORMS accept every item, so for them only the category check below can
        // reject anything.
        val typeOk = when (filter) {
            HomeFilter.ALL -> true
            HomeFilter.TV_SHOWS -> item.mediaType == MediaType.TV_SERIES
            HomeFilter.MOVIES -> item.mediaType == MediaType.MOVIE
            // Decided by title text, not mediaType: a title such as "Movie (Bangla Dub)" passes
            // whether it is a movie or a series.
            HomeFilter.BANGLA_DUB -> item.title.contains("Bengali", ignoreCase = true) ||
                item.title.contains("Bangla", ignoreCase = true)
            HomeFilter.INDIAN -> true
            HomeFilter.PLATFORMS -> true
            // Uses the list as it is at call time, building a fresh id list on each call; items
            // added to My List later are not re-checked until this runs again.
            HomeFilter.MY_LIST -> myList.value.map { it.subjectId }.contains(item.subjectId)
        }
        // A null category means no genre restriction; the match is a case-insensitive substring,
        // so "action" matches a genre "Action & Adventure".
        val catOk = if (category != null) {
            item.genres.any { it.contains(category, ignoreCase = true) }
        } else {
            true
        }
        return typeOk && catOk
    }

    private fun loadTrendingForSearch() {
        viewModelScope.launch {
            // Only success is handled: on failure trending keeps whatever it held before.
            repository.getTrending()
                .onSuccess { items ->
                    _searchState.value = _searchState.value.copy(trending = items)
                }
        }
    }

    // Bangla Dub Page
    fun loadBanglaDubsPage() {
        viewModelScope.launch {
            // The old error is cleared and isLoading set before the request, while the previous
            // feed stays in place until a new one arrives.
            _banglaDubState.value = _banglaDubState.value.copy(isLoading = true, error = null)
            repository.loadBanglaDubsPage()
                .onSuccess { feed ->
                    _banglaDubState.value = _banglaDubState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _banglaDubState.value = _banglaDubState.value.copy(
                        isLoading = false,
                        error = error.localizedMessage ?: "Failed to load Bangla Dubs"
                    )
                }
        }
    }

    // Indian Page
    fun loadIndianPage() {
        viewModelScope.launch {
            // Same steps as the Bangla dub loader, but against the Indian catalog state and with
            // its own fallback message.
            _indianState.value = _indianState.value.copy(isLoading = true, error = null)
            repository.loadIndianPage()
                .onSuccess { feed ->
                    _indianState.value = _indianState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _indianState.value = _indianState.value.copy(
                        isLoading = false,
                        error = error.localizedMessage ?: "Failed to load Indian content"
                    )
                }
        }
    }

    // Language filter
    fun selectLanguage(language: String) {
        viewModelScope.launch {
            // selectedLanguage is recorded before loading, so it shows the chosen language even if
            // the request then fails and the old feed remains.
            _homeState.value = _homeState.value.copy(isLoading = true, error = null, selectedLanguage = language)
            repository.loadByLanguage(language)
                .onSuccess { feed ->
                    _homeState.value = _homeState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        error = error.localizedMessage ?: "Failed to filter by $language"
                    )
                }
        }
    }

    /*
     * Loads and holds the Live TV channel list, then turns a chosen channel into player state.
     * loadLiveTv tries the shop client's hub list first and falls back to the repository, where admin
     * settings from the account state hide, drop and reorder channels. The result fills LiveTvUiState
     * with the channels plus derived country and category choices. playLiveChannel reads that state to
     * pick related channels and writes a new WatchUiState, so it only finds related channels after a
     * load has succeeded.
     */
    fun loadLiveTv(force: Boolean = false) {
        // Without force, a second call is skipped once any channels are held, which keeps the
        // user's filters. An empty result does not block later calls.
        if (!force && _liveTvState.value.allChannels.isNotEmpty()) return
        viewModelScope.launch {
            _liveTvState.value = _liveTvState.value.copy(isLoading = true, error = null)
            val adminCfg = _accountState.value.config
            // The hub list is used as-is; the admin filters only apply to the repository fallback
            val motherHubRes = runCatching { shopClient.getMotherHubLiveTv() }.getOrNull().orEmpty()
            val fallbackRes = if (motherHubRes.isNotEmpty()) {
                Result.success(motherHubRes)
            } else {
                val primary = repository.loadLiveTvChannels(force)
                if (primary.isSuccess) {
                    val raw = primary.getOrThrow()
                    val disabledCats = adminCfg.tvDisabledCategories.map { it.lowercase(java.util.Locale.ROOT) }.toSet()
                    val disabledCtys = adminCfg.tvDisabledCountries.map { it.lowercase(java.util.Locale.ROOT) }.toSet()
                    val hiddenIds = adminCfg.tvHiddenIds.toSet()
                    // Maps each priority country to its position. For example,
                    // ["India","Bangladesh"] gives india→0 and bangladesh→1.
                    val cyPriority = adminCfg.tvPriorityCountries.mapIndexed { idx, cty -> cty.lowercase(java.util.Locale.ROOT) to idx }.toMap()
                    val filtered = raw.filter { ch ->
                        ch.id !in hiddenIds &&
                        ch.category.lowercase(java.util.Locale.ROOT) !in disabledCats &&
                        ch.country.lowercase(java.util.Locale.ROOT) !in disabledCtys
                    }.sortedWith(compareBy(
                        { cyPriority[it.country.lowercase(java.util.Locale.ROOT)] ?: 999 },
                        { it.country.lowercase(java.util.Locale.ROOT) },
                        { channel -> if (channel.logoUrl.isBlank()) 1 else 0 },
                        { it.name.lowercase(java.util.Locale.ROOT) }
                    ))
                    Result.success(filtered)
                } else primary
            }
            fallbackRes.fold(
                onSuccess = { channels ->
                    val priority = adminCfg.tvPriorityCountries.ifEmpty { listOf("Bangladesh","India","Pakistan","United Kingdom","United States") }
                    val all = channels.map { it.country }.filter { it.isNotBlank() }.distinct()
                    val cty = listOf("All") + priority.filter { p -> all.any { it.equals(p, true) } } + all.filter { a -> priority.none { it.equals(a, true) } }.sorted()
                    val cat = listOf("All") + channels.map { it.category }.filter { it.isNotBlank() }.distinct().sorted()
                    _liveTvState.value = _liveTvState.value.copy(isLoading = false, allChannels = channels, countries = cty, categories = cat,
                        selectedCountry = cty.takeIf{it.contains(_liveTvState.value.selectedCountry)}?.let{_liveTvState.value.selectedCountry} ?: "All",
                        selectedCategory = cat.takeIf{it.contains(_liveTvState.value.selectedCategory)}?.let{_liveTvState.value.selectedCategory} ?: "All")
                },
                onFailure = { e -> _liveTvState.value = _liveTvState.value.copy(isLoading = false, error = e.localizedMessage ?: "Failed to load Live TV") }
            )
        }
    }

    /**
     * These setters only store the choice. allChannels is never changed here.
     */
    fun onLiveTvSearch(q: String) { _liveTvState.value = _liveTvState.value.copy(searchQuery = q) }
    fun onLiveTvCountry(country: String) { _liveTvState.value = _liveTvState.value.copy(selectedCountry = country) }
    fun onLiveTvCategory(category: String) { _liveTvState.value = _liveTvState.value.copy(selectedCategory = category) }

    // ════════════════════════════════════════════════
    // Watch (Video Player) Logic
    // ════════════════════════════════════════════════
    fun playLiveChannel(channel: LiveChannel) {
        val ua = channel.headers["User-Agent"] ?: ""
        val ref = channel.headers["Referer"] ?: ""
        val rawUrl = channel.streamUrl
        val ext = rawUrl.lowercase()
        // This is a plain substring test checked in order, so ".mpd" wins over ".m3u8". A URL like
        // "a/live.m3u8?x" gives "hls", and one with no known extension gives "auto".
        val fmt = when {
            ext.contains(".mpd")  -> "dash"
            ext.contains(".m3u8") -> "hls"
            ext.contains(".mp4") || ext.contains(".mkv") -> "mp4"
            else                  -> "auto"
        }
        // The relay always requests HLS. The original URL, user agent and referer are URL-encoded
        // into the query, and blank headers are left out.
        val relayStr = buildString {
            append("https://stream-relay.example/api.php?r=mb/stream&fmt=hls")
            append("&u=").append(Uri.encode(rawUrl))
            if (ua.isNotBlank()) append("&ua=").append(Uri.encode(ua))
            if (ref.isNotBlank()) append("&ref=").append(Uri.encode(ref))
        }
        // The direct source comes first and carries the channel headers. The relay source has its
        // headers as query parameters instead, so it gets none.
        val stream = StreamResponse(
            subjectId = channel.id, title = channel.name,
            streams = listOf(
                StreamSource("LIVE",  rawUrl,   fmt, "", "${channel.country} • ${channel.category}", channel.headers, null),
                StreamSource("LIVE Relay", relayStr, "hls",  "", "Backup Relay", emptyMap(), null),
            )
        )
        // Up to 12 other channels sharing the category or the country, in the loaded sort order.
        // Logos serve as both poster and backdrop.
        val related = _liveTvState.value.allChannels
            .filter { it.id != channel.id && (it.category == channel.category || it.country == channel.country) }
            .take(12)
            .map { MediaItem(it.id, it.name, it.logoUrl, it.logoUrl, genres = listOf(it.category, it.country)) }

        // This replaces the whole watch state rather than copying it, and it is marked as not
        // loading because the stream is already built.
        _watchState.value = WatchUiState(
            subjectId      = channel.id,
            title          = "${channel.name} (LIVE)",
            posterUrl      = channel.logoUrl,
            backdropUrl    = channel.logoUrl,
            mediaType      = MediaType.MOVIE,
            streamResponse = stream,
            suggestions    = related,
            isLoading      = false,
        )
    }

    /*
     * Backs the app's main screens, with one piece of mutable state each for playback, the movie and
     * TV catalogs, and search. The UI calls these methods, and each one updates its own state by
     * copying the current value. Catalog loads and search results come from MovieRepository, while
     * settings, downloads, watch history and recent searches are stored through ClickSubPreferences.
     * Search is debounced: each new query cancels the pending job before it starts another.
     */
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
            streams = listOf(StreamSource(quality = item.quality, url = item.localUri, format = "mp4", sourceLabel = "Offline Storage"))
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
            streamResponse = localStream,
            isLoading = false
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

    /**
     * The default argument reads the current genre, so a call with no argument reloads the genre
     * already selected.
     */
    fun loadMoviesPage(genre: String = _moviesState.value.selectedGenre) {
        viewModelScope.launch {
            // The genre and loading flag are set before the request, and the old error is cleared.
            // The later copy keeps this genre.
            _moviesState.value = _moviesState.value.copy(isLoading = true, error = null, selectedGenre = genre)
            repository.loadCatalogPage(isMovies = true, genre = genre)
                .onSuccess { feed -> _moviesState.value = _moviesState.value.copy(isLoading = false, feed = feed) }
                .onFailure { err -> _moviesState.value = _moviesState.value.copy(isLoading = false, error = err.localizedMessage ?: "Failed to load movies") }
        }
    }

    /**
     * Works the same way as loadMoviesPage, but loads with isMovies = false into the TV state.
     */
    fun loadTvShowsPage(genre: String = _tvShowsState.value.selectedGenre) {
        viewModelScope.launch {
            _tvShowsState.value = _tvShowsState.value.copy(isLoading = true, error = null, selectedGenre = genre)
            repository.loadCatalogPage(isMovies = false, genre = genre)
                .onSuccess { feed -> _tvShowsState.value = _tvShowsState.value.copy(isLoading = false, feed = feed) }
                .onFailure { err -> _tvShowsState.value = _tvShowsState.value.copy(isLoading = false, error = err.localizedMessage ?: "Failed to load TV shows") }
        }
    }

    // ── Search ──────────────────────────────────────────────────────────────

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
            _searchState.value = _searchState.value.copy(results = emptyList(), isLoading = false)
            return
        }
        // The filter is read now, so the job uses the value from the time of the call, not from
        // when it runs.
        val typeFilter = _searchState.value.subjectTypeFilter
        searchJob = viewModelScope.launch {
            delay(350) // debounce
            _searchState.value = _searchState.value.copy(isLoading = true)
            repository.search(query.trim(), subjectType = typeFilter)
                .onSuccess { items ->
                    prefs.addRecentSearch(query.trim())
                    _searchState.value = _searchState.value.copy(isLoading = false, results = items, error = null)
                }
                .onFailure { err -> _searchState.value = _searchState.value.copy(isLoading = false, error = err.localizedMessage ?: "Search failed") }
        }
    }

    /*
     * Holds the UI state of the home, search, detail and watch screens as state flows and drives the
     * watch page from opening to closing. openWatch resolves a stream, then builds the watch state
     * from the given title, any matching loaded detail and a pool of other titles taken from the home
     * feed and trending search results, and preloads that pool. Episode or dub switches, fullscreen
     * changes and loading flags all copy the existing watch state, so they only take effect between
     * openWatch and closeWatch. saveWatchProgress stores positions locally and may also send them to
     * the shop server.
     */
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
                startPositionMs = startPosMs,
                streamResponse = streamRes,
                detail = detail,
                suggestions = pool,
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
                            startPositionMs = keepPositionMs,
                            streamResponse = finalRes,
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
                        uid = subjectId,
                        positionSec = positionMs / 1000,
                        durationSec = durationMs / 1000,
                    )
                }
            }
        }
    }

    fun clearRecentSearches() {
        viewModelScope.launch { prefs.clearRecentSearches() }
    }

    /*
     * Backs the title detail, playback, download and settings actions. Each public method launches a
     * coroutine in viewModelScope that calls the repository, preferences or shop client, then writes
     * the outcome into private state flows or shows a toast. Detail loading fills _detailState, and
     * stream resolution raises its isResolvingStream flag before handing the resolved StreamResponse
     * to a callback. downloadStream builds on resolveStreamAndPlay: it picks a stream, enqueues it
     * with the system DownloadManager, records it for Downloads and reports it to the shop client.
     * Connection testing moves _connectionStatus through CHECKING to CONNECTED or ERROR, with one
     * retry after a failover call.
     */
    /**
     * Fills the detail screen state for one subject, choosing the source by its id. Ids starting with
     * "demo_" come from DemoCatalog, ClickSub ids from the shop client, and all other ids from the
     * repository. Remote loads first publish a loading state. They then replace it with one of two
     * results: the fetched detail with its blank fields patched from the list item, or a minimal
     * detail built from that item together with an error.
     */
    fun loadDetail(subjectId: String, fallbackItem: MediaItem?) {
        viewModelScope.launch {
            // Demo ids skip both the loading state and any network call, and the function returns at once.
            if (subjectId.startsWith("demo_")) {
                val fallback = DemoCatalog.detailFor(subjectId)
                _detailState.value = DetailUiState(isLoading = false, detail = fallback, selectedSeason = fallback.seasons.firstOrNull()?.seasonNumber ?: 1)
                return@launch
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
    }

    fun selectSeason(season: Int) {
        // copy keeps detail, loading and error fields as they are and changes only selectedSeason.
        _detailState.value = _detailState.value.copy(selectedSeason = season)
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
                // resolveStream applies the subscription gate and reports its own failures by
                // toast; a thrown exception clears the flag in the catch instead.
                resolveStream(subjectId, season, episode, onReady)
                _detailState.value = _detailState.value.copy(isResolvingStream = false)
            } catch (e: Exception) {
                // An exception surfaces through the error field.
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
                    // The DOWNLOADING record is what the Downloads screen lists and the poller updates.
                    downloadStreamResponse(subjectId, title, posterUrl, backdropUrl, mediaType, season, episode, downloadId, streamRes)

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
            // The new URL is saved and set on ApiClient before the test.
            prefs.setBaseUrl(newUrl)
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


    /*
     * Keeps account, popup and access-gate state for the main UI in state flows, backed by stored
     * preferences and a remote shop client. A config sync fetches the server config and user, then
     * keeps, saves or clears the session. It then reloads live TV, refreshes profile and payments when
     * a token exists, and checks popups. Background loops report the current screen and recheck
     * popups. The consume and clear methods reset one-shot fields once the UI has handled them.
     */
    fun setAutoPlayNext(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setAutoPlayNext(enabled)
        }
    }

    fun updatePresenceScreen(screen: String) {
        currentScreenForPresence = screen
    }

    fun consumeAccessGateTabRequest() {
        _accessGateTabRequest.value = null
    }

    fun clearAccountMessages() {
        _accountState.value = _accountState.value.copy(statusMessage = null, errorMessage = null)
    }

    fun consumePendingRedirect() {
        _accountState.value = _accountState.value.copy(pendingRedirectUrl = null)
    }

    /**
     * The presence loop waits before sending, so the first ping goes out after 25 seconds. The
     * popup loop checks at once, then every 300000 ms. runCatching stops a failed send from ending
     * its loop.
     */
    private fun startPresenceAndPopupLoops() {
        viewModelScope.launch {
            while (true) {
                delay(25_000)
                runCatching { shopClient.sendPresence(currentScreenForPresence) }
            }
        }
        viewModelScope.launch {
            while (true) {
                checkPopups()
                delay(300_000)
            }
        }
    }

    fun syncAdminConfigAndSession() {
        viewModelScope.launch {
            // isLoading is set back to false on both success and failure.
            _accountState.value = _accountState.value.copy(isLoading = true)
            val result = runCatching { shopClient.getConfig() }
            result.onSuccess { (cfg, serverUser) ->
                val token = shopClient.authToken
                // A user from the server is saved and replaces the session. Otherwise the user
                // already held in memory stays.
                val user = if (serverUser != null) {
                    prefs.saveClickSubSession(user = serverUser)
                    serverUser
                } else {
                    _accountState.value.user
                }
                // A stored token without a server-side user means the session was revoked
                if (token.isNotBlank() && serverUser == null) {
                    shopClient.authToken = ""
                    prefs.clearClickSubAuth()
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        authToken = "",
                        user = null,
                        config = cfg,
                        statusMessage = "Session expired or signed out from admin"
                    )
                } else {
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        config = cfg,
                        user = user
                    )
                }
                loadLiveTv(force = true)
                if (token.isNotBlank()) refreshMeAndPayments()
            }.onFailure {
                _accountState.value = _accountState.value.copy(isLoading = false)
            }
            // Check for popups after every admin config sync
            checkPopups()
        }
    }

    /**
     * This shows the first popup whose user id, popup id and version key is not dismissed. For
     * user u1, popup 7 and version 2, the key is "u1_7_2", so a new version appears again after a
     * dismissal. With no user, the id part is empty. If no popup matches, the current popup is
     * left as it is, and errors are swallowed.
     */
    private suspend fun checkPopups() {
        runCatching {
            val popups = shopClient.getPopups()
            val dismissed = prefs.dismissedPopupsFlow.first()
            val userId = _accountState.value.user?.id ?: ""
            val activePopup = popups.firstOrNull { p ->
                val compositeKey = "${userId}_${p.id}_${p.version}"
                compositeKey !in dismissed
            }
            if (activePopup != null) {
                _activePopup.value = activePopup
            }
        }
    }


    fun dismissPopup(popup: ClickSubPopup) {
        viewModelScope.launch {
            val uid = _accountState.value.user?.id ?: ""
            val key = "${uid}_${popup.id}_${popup.version}"
            prefs.markPopupDismissed(key)
            _activePopup.value = null
        }
    }

    fun dismissAppUpdate(versionCode: Int) {
        _dismissedUpdateCode.value = versionCode
        _updateState.value = AppUpdateState.Idle
    }

    fun startInAppUpdate(context: Context) {
        val url = _accountState.value.config.updateUrl.trim()
        if (!url.startsWith("http", ignoreCase = true)) {
            _updateState.value = AppUpdateState.Error("No update APK URL configured in Admin.")
            return
        }
        if (_updateState.value is AppUpdateState.Downloading) return
        viewModelScope.launch {
            _updateState.value = AppUpdateState.Downloading(0, 0f, 0f)
            AppUpdateManager.downloadUpdateApk(context, url) { state ->
                _updateState.value = state
            }.onSuccess { file ->
                if (AppUpdateManager.canInstallPackages(context)) {
                    _updateState.value = AppUpdateState.ReadyToInstall(file, false)
                    AppUpdateManager.launchApkInstaller(context, file)
                } else {
                    _updateState.value = AppUpdateState.ReadyToInstall(file, true)
                    AppUpdateManager.openInstallPermissionSettings(context)
                }
            }.onFailure { e ->
                _updateState.value = AppUpdateState.Error(e.localizedMessage ?: "Download failed")
            }
        }
    }

    fun installDownloadedApk(context: Context) {
        val state = _updateState.value
        if (state is AppUpdateState.ReadyToInstall) {
            if (AppUpdateManager.canInstallPackages(context)) {
                AppUpdateManager.launchApkInstaller(context, state.file)
            } else {
                AppUpdateManager.openInstallPermissionSettings(context)
            }
        }
    }

    fun loginAccount(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _accountState.value = _accountState.value.copy(errorMessage = "Enter email and password")
            return
        }
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isSubmitting = true, errorMessage = null, statusMessage = null)
            runCatching { shopClient.login(email, password) }
                .onSuccess { r ->
                    shopClient.authToken = r.token
                    prefs.saveClickSubSession(r.token, user = r.user)
                    _accountState.value = _accountState.value.copy(
                        isSubmitting = false,
                        user = r.user,
                        authToken = r.token,
                        statusMessage = r.message,
                    )
                    showToast("Welcome back, ${r.user.name}!")
                    syncAdminConfigAndSession()
                    loadSubscriptionPlans()
                    loadLoggedDevices()
                    loadPlatforms(force = true)
                }
                .onFailure { e ->
                    _accountState.value = _accountState.value.copy(isSubmitting = false, errorMessage = e.localizedMessage ?: "Sign in failed")
                }
        }
    }

    fun registerAccount(name: String, phone: String, email: String, password: String) {
        if (name.isBlank() || email.isBlank() || password.length < 4) {
            _accountState.value = _accountState.value.copy(errorMessage = "Fill name, valid email & password (4+ chars)")
            return
        }
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isSubmitting = true, errorMessage = null, statusMessage = null)
            runCatching { shopClient.register(name, phone, email, password) }
                .onSuccess { r ->
                    shopClient.authToken = r.token
                    prefs.saveClickSubSession(r.token, user = r.user)
                    _accountState.value = _accountState.value.copy(
                        isSubmitting = false,
                        user = r.user,
                        authToken = r.token,
                        statusMessage = r.message,
                    )
                    showToast("Account created!")
                    syncAdminConfigAndSession()
                    loadLoggedDevices()
                    loadPlatforms(force = true)
                }
                .onFailure { e ->
                    _accountState.value = _accountState.value.copy(isSubmitting = false, errorMessage = e.localizedMessage ?: "Registration failed")
                }
        }
    }


    /*
     * Drives account actions against the shop client and mirrors their results into a single account
     * UI state and stored preferences. Each action launches in viewModelScope, sets a loading flag,
     * wraps the client call in runCatching, and then copies the outcome into the state flow. Because
     * state is always replaced through copy, fields an action does not touch keep their previous
     * values.
     */
    fun redeemAccessCode(code: String) {
        // Blank input only sets an error; no loading flag is set and no request is launched.
        if (code.isBlank()) {
            _accountState.value = _accountState.value.copy(errorMessage = "Enter a valid access code")
            return
        }
        viewModelScope.launch {
            // Clearing message and error first keeps text from an earlier action from showing next
            // to this result.
            _accountState.value = _accountState.value.copy(isLoading = true, statusMessage = null, errorMessage = null)
            runCatching { shopClient.redeemCode(code) }
                .onSuccess { (newPass, triedMsg, expires) ->
                    var msg = triedMsg
                    // A blank pass means none was issued, so the stored pass is left as is; if
                    // only the expiry is non-blank, just the expiry is saved.
                    if (newPass.isNotBlank()) {
                        shopClient.guestPass = newPass
                        prefs.saveClickSubSession(pass = newPass, passExpires = expires.ifBlank { null })
                    } else if (expires.isNotBlank()) {
                        prefs.saveClickSubSession(passExpires = expires)
                    }
                    // For example, a message "Redeemed" with expiry "X" becomes "Redeemed
                    // (Expires: X)".
                    if (expires.isNotBlank()) msg += " (Expires: $expires)"
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        guestPass = shopClient.guestPass,
                        guestExpires = expires.ifBlank { _accountState.value.guestExpires },
                        statusMessage = msg
                    )
                    showToast(msg)
                    // Runs only after the client, preferences and state already hold the new pass.
                    syncAdminConfigAndSession()
                }
                .onFailure { err ->
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Code redemption failed"
                    )
                }
        }
    }

    fun updateAccountProfile(name: String, phone: String, currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isLoading = true, statusMessage = null, errorMessage = null)
            runCatching { shopClient.updateProfile(name, phone, currentPassword, newPassword) }
                .onSuccess { msg ->
                    val freshUser = runCatching { shopClient.getMe() }.getOrNull()
                    if (freshUser != null) {
                        prefs.saveClickSubSession(user = freshUser)
                    }
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        user = freshUser ?: _accountState.value.user,
                        statusMessage = msg
                    )
                    showToast(msg)
                }
                .onFailure { err ->
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Update failed"
                    )
                }
        }
    }

    fun refreshMeAndPayments() {
        viewModelScope.launch {
            // Without a session only the plans are reloaded.
            if (shopClient.authToken.isNotBlank()) {
                // Failures here are ignored, and each call is wrapped on its own, so payments
                // still load when fetching the user fails.
                runCatching { shopClient.getMe() }
                    .onSuccess { user ->
                        if (user != null) {
                            prefs.saveClickSubSession(user = user)
                            _accountState.value = _accountState.value.copy(user = user)
                        }
                    }

                runCatching { shopClient.getPayments() }
                    .onSuccess { list ->
                        _accountState.value = _accountState.value.copy(payments = list)
                    }
                loadLoggedDevices()
            }
            // Plans reload whether or not the requests above succeeded.
            loadSubscriptionPlans()
        }
    }


    /*
     * Drives the account screen's device list, subscription plans and checkout through the shop
     * client. Each successful result is folded into one AccountUiState flow by copying its current
     * value. Device calls return a (limit, devices) pair, and the two fields are replaced together.
     * Checkout stores a pending flag before it exposes the URL. onAppResumed consumes that flag once
     * to trigger a refresh, so a resume refreshes only after startPlanCheckout has succeeded.
     */
    fun loadLoggedDevices() {
        // A blank token skips the fetch entirely. A failed fetch is dropped silently and the old
        // list and limit stay as they were.
        if (shopClient.authToken.isBlank()) return
        viewModelScope.launch {
            runCatching {
                shopClient.getDevices()
            }.onSuccess { (limit, devices) ->
                _accountState.value = _accountState.value.copy(
                    devices = devices,
                    maxDevices = limit
                )
            }
        }
    }

    fun revokeDevice(device: ClickSubDevice) {
        // A device flagged current is never sent to revokeDevice on the client; it takes the local
        // logout path instead.
        if (device.current) {
            // Revoking the current device logs this device out
            logoutAccount(allDevices = false)
            return
        }
        viewModelScope.launch {
            runCatching {
                // On failure the list and limit are left unchanged and only the error message is
                // shown.
                shopClient.revokeDevice(device.id)
            }.onSuccess { (limit, devices) ->
                _accountState.value = _accountState.value.copy(
                    devices = devices,
                    maxDevices = limit
                )
                showToast("${device.device} logged out")
            }.onFailure { error ->
                showToast(error.localizedMessage ?: "Failed to log out device")
            }
        }
    }

    fun revokeOtherDevices() {
        viewModelScope.launch {
            runCatching {
                // The returned pair replaces both the list and the limit, as in the single-device
                // case.
                shopClient.revokeOtherDevices()
            }.onSuccess { (limit, devices) ->
                _accountState.value = _accountState.value.copy(
                    devices = devices,
                    maxDevices = limit
                )
                showToast("Logged out all other devices")
            }.onFailure { error ->
                showToast(error.localizedMessage ?: "Failed to log out other devices")
            }
        }
    }

    fun loadSubscriptionPlans() {
        viewModelScope.launch {
            runCatching {
                shopClient.getPlans()
            }.onSuccess { plans ->
                _accountState.value = _accountState.value.copy(plans = plans)
            }
        }
    }

    fun startPlanCheckout(planId: String, gateway: String = "eps") {
        viewModelScope.launch {
            // Marks the checkout busy and clears any earlier error before the request, so a retry
            // does not show a stale message.
            _accountState.value = _accountState.value.copy(isSubmitting = true, errorMessage = null)
            val checkoutResult = runCatching {
                shopClient.checkout(planId, gateway)
            }.getOrElse { error ->
                _accountState.value = _accountState.value.copy(
                    isSubmitting = false,
                    errorMessage = error.localizedMessage ?: "Checkout failed"
                )
                return@launch
            }
            // An empty or whitespace-only URL counts as failure, and in that case the pending flag
            // is not set.
            if (checkoutResult.isBlank()) {
                _accountState.value = _accountState.value.copy(
                    isSubmitting = false,
                    errorMessage = "Checkout URL unavailable"
                )
                return@launch
            }
            // Remember the pending checkout so the subscription is refreshed on resume
            prefs.setPendingCheckout(true)
            _accountState.value = _accountState.value.copy(
                isSubmitting = false,
                pendingRedirectUrl = checkoutResult
            )
        }
    }

    fun onAppResumed() {
        viewModelScope.launch {
            // Reads the stored value once instead of collecting later changes.
            val pendingCheckout = prefs.pendingCheckoutFlow.first()
            if (!pendingCheckout) return@launch
            // The flag is cleared before the refresh calls, so a later resume does not repeat them
            // even if they throw.
            prefs.setPendingCheckout(false)
            syncAdminConfigAndSession()
            refreshMeAndPayments()
            showToast("Refreshing subscription status...")
        }
    }


    /*
     * Holds account and platform-browsing UI state in two MutableStateFlows, each replaced with a copy
     * of its current value on every change. Public actions check this state, then launch coroutines in
     * viewModelScope that call ClickSubShopClient and write loading flags, results or error text back.
     * Platform content is paged: selecting a platform resets paging and loads page 1, and later pages
     * are appended.
     */
    fun logoutAccount(allDevices: Boolean) {
        viewModelScope.launch {
            // The flag stays true until local auth is cleared below.
            _accountState.value = _accountState.value.copy(isSubmitting = true)
            shopClient.logout(allDevices)
            // Clear stored auth
            shopClient.authToken = ""
            shopClient.guestPass = ""
            prefs.clearClickSubAuth()
            // Reset UI state
            _accountState.value = _accountState.value.copy(
                isSubmitting = false,
                user = null,
                authToken = "",
                guestPass = "",
                guestExpires = "",
                statusMessage = if (allDevices) "Signed out from all devices" else "Signed out"
            )
            showToast(if (allDevices) "Signed out on all devices" else "Signed out")
        }
    }

    // ---------- Platform content loading ----------

    fun loadPlatforms(force: Boolean = false) {
        val cur = _platformsState.value
        // Skipped when platforms are already loaded without error; for example, a list of 5 with
        // error null returns early unless force is true.
        if (!force && cur.platforms.isNotEmpty() && cur.error == null) return
        viewModelScope.launch {
            // Reads the flow again instead of cur, because state may have changed before the
            // coroutine starts.
            _platformsState.value = _platformsState.value.copy(isLoading = true, error = null)
            runCatching { shopClient.getPlatforms() }
                .onSuccess {
                    _platformsState.value = _platformsState.value.copy(isLoading = false, platforms = it, error = null)
                }
                .onFailure { err ->
                    val msg = err.localizedMessage ?: "Failed to load platforms"
                    // The previous platforms list is kept, and the non-null error makes the next
                    // non-forced call load again.
                    _platformsState.value = _platformsState.value.copy(isLoading = false, error = msg)
                }
        }
    }

    /** Accepts a TV pairing session. */
    fun acceptTvPairingSession(token: String, pass: String, expires: String = "") {
        viewModelScope.launch {
            acceptTvPairingSessionWork(token = token, pass = pass, expires = expires)
        }
    }
    /**
     * Both branches reset paging the same way, and only a non-null platform triggers a load.
     */
    fun selectPlatform(platform: ClickSubPlatform?) {
        if (platform == null) {
            _platformsState.value = _platformsState.value.copy(
                selectedPlatform = null,
                platformItems = emptyList(),
                platformHeroItems = emptyList(),
                platformPage = 1,
                hasMore = false,
                contentError = null
            )
            return
        }
        _platformsState.value = _platformsState.value.copy(
            selectedPlatform = platform,
            platformItems = emptyList(),
            platformHeroItems = emptyList(),
            platformPage = 1,
            hasMore = false,
            contentError = null
        )
        loadPlatformInitialPage()
    }
    fun loadPlatformInitialPage() {
        val state = _platformsState.value
        // Does nothing when no platform is selected.
        val selected = state.selectedPlatform ?: return
        viewModelScope.launch {
            _platformsState.value = _platformsState.value.copy(
                platformPage = 1,
                isLoadingContent = true,
                isLoadingMore = false,
                contentError = null
            )
            runCatching {
                shopClient.getPlatformContent(selected.uid, sort = "new", page = 1)
            }.onSuccess { paged ->
                _platformsState.value = _platformsState.value.copy(
                    isLoadingContent = false,
                    platformTotal = paged.total,
                    hasMore = paged.hasMore,
                    platformPage = 1,
                    platformItems = paged.items,
                    platformHeroItems = paged.items.take(6),
                    contentError = null
                )
            }.onFailure { err ->
                val msg = err.localizedMessage ?: "Failed to load platform content"
                _platformsState.value = _platformsState.value.copy(isLoadingContent = false, contentError = msg)
            }
        }
    }
    fun loadNextPlatformPage() {
        val state = _platformsState.value
        val selected = state.selectedPlatform ?: return
        // Blocks overlapping requests while page 1 or another page is loading.
        if (state.isLoadingContent || state.isLoadingMore) return
        if (!state.hasMore) return
        // For example, platformPage 3 requests page 4, and that value is stored only on success.
        val nextPage = state.platformPage + 1
        viewModelScope.launch {
            _platformsState.value = _platformsState.value.copy(isLoadingMore = true)
            runCatching {
                shopClient.getPlatformContent(selected.uid, sort = "new", page = nextPage)
            }.onSuccess { paged ->
                val merged = (state.platformItems + paged.items).distinctBy { it.subjectId }
                _platformsState.value = _platformsState.value.copy(
                    isLoadingMore = false,
                    hasMore = paged.hasMore,
                    platformPage = nextPage,
                    platformItems = merged
                )
            }.onFailure {
                // platformPage and hasMore stay unchanged, so the next call requests the same page
                // again.
                _platformsState.value = _platformsState.value.copy(isLoadingMore = false)
            }
        }
    }

    // ── Stream callbacks ────────────────────────────────────────────────────

    /** Fills in the open watch page's detail and up-next suggestions from the pool. */
    private fun preloadWatchPool(subjectId: String, scope: CoroutineScope, pool: List<MediaItem>) {
        scope.launch { refreshWatchState(subjectId, pool) }
    }

    /** Opens the watch page on a stream resolved for playback. */
    internal fun playStreamResponse(
        subjectId: String,
        season: Int,
        episode: Int,
        context: Context,
        title: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: MediaType,
        stream: StreamResponse,
    ) {
        _watchState.value = WatchUiState(
            subjectId = subjectId,
            title = title,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            mediaType = mediaType,
            season = season,
            episode = episode,
            streamResponse = stream,
        )
    }

    /** Records an enqueued download under the source downloadStream picks from the stream. */
    internal fun downloadStreamResponse(
        subjectId: String,
        title: String,
        posterUrl: String,
        backdropUrl: String,
        mediaType: MediaType,
        season: Int,
        episode: Int,
        downloadId: Long,
        stream: StreamResponse,
    ) {
        val source = stream.streams.find { it.format.equals("mp4", ignoreCase = true) || it.url.contains(".mp4", ignoreCase = true) }
            ?: stream.streams.firstOrNull() ?: return
        viewModelScope.launch {
            saveDownloadRecord(subjectId, season, episode, title, posterUrl, backdropUrl, mediaType, source, downloadId)
        }
    }
}
