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
import com.cylevex.app.util.AppUpdateState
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
    private val prefs = (application as ClickSubApp).preferences
    private val repository = MovieRepository()
    private val shopClient = ClickSubShopClient()

    /**
     * Eagerly starts collecting in viewModelScope at once, so value is readable before any screen
     * collects. Until the first read from preferences, value holds the fallback given here.
     */
    val baseUrl = prefs.baseUrlFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "http://10.0.2.2:8000/")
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

    private val _detailState = MutableStateFlow(DetailUiState())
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
    private val _watchState = MutableStateFlow<WatchUiState?>(null)
    val watchState: StateFlow<WatchUiState?> = _watchState.asStateFlow()

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.UNKNOWN)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()
    /**
     * Null means no message is pending.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    private val _accountState = MutableStateFlow(AccountUiState())
    val accountState: StateFlow<AccountUiState> = _accountState.asStateFlow()

    private val _platformsState = MutableStateFlow(PlatformsUiState())
    val platformsState: StateFlow<PlatformsUiState> = _platformsState.asStateFlow()

    private val _activePopup = MutableStateFlow<ClickSubPopup?>(null)
    val activePopup: StateFlow<ClickSubPopup?> = _activePopup.asStateFlow()

    private val _accessGateTabRequest = MutableStateFlow<String?>(null)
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
                passExpires = savedPassExp,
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

}
