/*
 * Hosts the Compose UI and manages Picture-in-Picture for playback. ClickSubRoot reports whether
 * watching is active and may request PiP. Leaving the app through Home triggers the same request.
 * The system's PiP callback feeds isInPiPMode back into the UI as Compose state, so the UI
 * recomposes.
 */
package com.cylevex.app

import android.app.PictureInPictureParams
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.model.ConnectionStatus
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.screens.AccountScreen
import com.cylevex.app.ui.screens.AppUpdateDialog
import com.cylevex.app.ui.screens.CatalogScreen
import com.cylevex.app.ui.screens.ClickSubAuthDialog
import com.cylevex.app.ui.screens.ContinueWatchingPageScreen
import com.cylevex.app.ui.screens.DetailScreen
import com.cylevex.app.ui.screens.DownloadsScreen
import com.cylevex.app.ui.screens.HomeScreen
import com.cylevex.app.ui.screens.LiveTvScreen
import com.cylevex.app.ui.screens.MobileQrScannerDialog
import com.cylevex.app.ui.screens.MyListPageScreen
import com.cylevex.app.ui.screens.PlatformsScreen
import com.cylevex.app.ui.screens.ProfileSelectionScreen
import com.cylevex.app.ui.screens.SearchScreen
import com.cylevex.app.ui.screens.ServerPopupDialog
import com.cylevex.app.ui.screens.ServerUrlDialog
import com.cylevex.app.ui.screens.SplashScreen
import com.cylevex.app.ui.screens.SubscriptionScreen
import com.cylevex.app.ui.screens.TvQrLoginDialog
import com.cylevex.app.ui.screens.WatchScreen
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.theme.ClickSubTheme
import com.cylevex.app.ui.tv.TvSidebarDestination
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.ui.viewmodel.CatalogUiState
import com.cylevex.app.ui.viewmodel.DetailUiState
import com.cylevex.app.ui.viewmodel.HomeFilter
import com.cylevex.app.ui.viewmodel.HomeUiState
import com.cylevex.app.ui.viewmodel.LiveTvUiState
import com.cylevex.app.ui.viewmodel.MainViewModel
import com.cylevex.app.ui.viewmodel.PlatformsUiState
import com.cylevex.app.ui.viewmodel.SearchUiState
import com.cylevex.app.ui.viewmodel.WatchUiState
import com.cylevex.app.util.AppUpdateManager
import com.cylevex.app.util.AppUpdateState
import com.cylevex.app.util.isTelevisionDevice
import com.cylevex.app.util.tvFocusHighlight


class MainActivity : ComponentActivity() {
    /** True while playback is active; gates PiP in [onUserLeaveHint]. */
    private var isWatchActiveForPip by mutableStateOf(false)

    /** Set by the system when the activity enters/leaves Picture-in-Picture. */
    var isInPiPMode by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Passes callbacks rather than the activity, so the UI only toggles the watch flag and
        // asks for PiP.
        setContent {
            ClickSubTheme {
                ClickSubRoot(
                    isInPiPMode = isInPiPMode,
                    onWatchActiveForPipChange = { isWatchActiveForPip = it },
                    onRequestPiP = { enterPipIfPossible() }
                )
            }
        }
    }

    private fun enterPipIfPossible() {
        // PiP needs API 26 or higher, active playback and a non-TV device; otherwise the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            isWatchActiveForPip &&
            !isTelevisionDevice(this)
        ) {
            val params =
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            // Any exception from entering PiP is discarded, so playback continues in full screen.
            runCatching { enterPictureInPictureMode(params) }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isWatchActiveForPip && !isTelevisionDevice(this)) {
            enterPipIfPossible()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Writing the Compose state makes ClickSubRoot recompose with the new PiP mode.
        isInPiPMode = isInPictureInPictureMode
    }
}

/*
 * Gives the root screen short named properties over Compose state holders and wires lifecycle
 * events into a handler. The MutableState extensions read and write the holder's value, so an
 * assignment reaches every composable reading that holder. The State extensions only read, since
 * State exposes no setter. observeLifecycle is meant to run inside a DisposableEffect. It adds an
 * observer that hands each event, with the view model, context and update-state holder, to
 * onLifecycleEvent. The disposal it returns removes that observer again.
 */

// State readers and writers used by the root screen, plus the lifecycle observer effect
// that forwards lifecycle events.
private var MutableState<AppStage>.stage: AppStage
    get() = value
    set(value) { this.value = value }
/**
 * Internal rather than private, so code elsewhere in the module can read and switch the tab
 * through the same property name as this file.
 */
internal var MutableState<BottomTab>.currentTab: BottomTab
    get() = value
    set(value) { this.value = value }
internal var MutableState<CatalogMode?>.catalogMode: CatalogMode?
    get() = value
    set(value) { this.value = value }
internal var MutableState<AccountSubPage>.accountSubPage: AccountSubPage
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.subscriptionBlockedNotice: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.showTvQrDialog: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.showMobileScannerDialog: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.showQuickAuthDialog: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.isSearchOpen: Boolean
    get() = value
    set(value) { this.value = value }
/**
 * The setter replaces the whole list, so any change to the stack must assign a new list. Compose
 * sees the assignment, not changes made inside a list it already holds.
 */
private var MutableState<List<MediaItem>>.detailStack: List<MediaItem>
    get() = value
    set(value) { this.value = value }

/**
 * Read-only views: with no setter, screens using these names can observe these states but never
 * write them through this file.
 */
private val State<HomeUiState>.homeState: HomeUiState
    get() = value
internal val State<CatalogUiState>.moviesState: CatalogUiState
    get() = value
internal val State<CatalogUiState>.tvShowsState: CatalogUiState
    get() = value
private val State<CatalogUiState>.banglaDubState: CatalogUiState
    get() = value
private val State<CatalogUiState>.indianState: CatalogUiState
    get() = value
private val State<LiveTvUiState>.liveTvState: LiveTvUiState
    get() = value
private val State<SearchUiState>.searchState: SearchUiState
    get() = value
private val State<DetailUiState>.detailState: DetailUiState
    get() = value
private val State<WatchUiState?>.watchState: WatchUiState?
    get() = value
private val State<List<MediaItem>>.myList: List<MediaItem>
    get() = value
private val State<List<DownloadedItem>>.downloads: List<DownloadedItem>
    get() = value
private val State<List<WatchProgress>>.watchHistory: List<WatchProgress>
    get() = value
private val State<List<String>>.recentSearches: List<String>
    get() = value
private val State<String>.baseUrl: String
    get() = value
private val State<String>.activeProfileId: String
    get() = value
private val State<ConnectionStatus>.connectionStatus: ConnectionStatus
    get() = value
private val State<String>.defaultQuality: String
    get() = value
private val State<String>.preferredSubLang: String
    get() = value
private val State<Boolean>.autoPlayNext: Boolean
    get() = value
private val State<Boolean>.wifiOnlyDownload: Boolean
    get() = value
private val State<String?>.toastMsg: String?
    get() = value
internal val State<AccountUiState>.accountState: AccountUiState
    get() = value
private val State<PlatformsUiState>.platformsState: PlatformsUiState
    get() = value
/**
 * The getter passes null through unchanged, so callers must handle a null popup themselves.
 */
private val State<ClickSubPopup?>.activePopup: ClickSubPopup?
    get() = value
private val State<String?>.accessGateTabRequest: String?
    get() = value
private val State<AppUpdateState>.updateState: AppUpdateState
    get() = value
private val State<Int>.dismissedUpdateCode: Int
    get() = value

// Registers a lifecycle observer for the owner and removes it when the effect leaves composition.
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    viewModel: MainViewModel,
    context: Context,
    updateState: State<AppUpdateState>
): DisposableEffectResult {
    // The lambda captures the State holder rather than its current value. Each event therefore
    // sees the update state as it is when the event fires, not as it was when the observer was
    // registered.
    val obs =
        LifecycleEventObserver { owner, event ->
            onLifecycleEvent(viewModel, context, updateState, owner, event)
        }
    // Lifecycle brings a newly added observer up to the owner's current state. An observer added
    // to an already resumed owner therefore receives the catch-up events before any later ones.
    lifecycleOwner.lifecycle.addObserver(obs)
    // Removing this exact instance matters. Without it, every restart of the effect would add
    // another observer, so events would be handled more than once. The old observers would also
    // keep the view model and context reachable after the effect had left composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// Hands one event to the ON_RESUME handling that resumeObserver builds.
private fun onLifecycleEvent(viewModel: MainViewModel, context: Context, updateState: State<AppUpdateState>, owner: LifecycleOwner, event: Lifecycle.Event) =
    resumeObserver(viewModel, context, updateState).onStateChanged(owner, event)

/*
 * These helpers turn UI events into writes on shared Compose state holders and calls on
 * MainViewModel, so screens can hand off navigation without owning it. The detail stack, search
 * flag, account sub-page, catalog mode and bottom tab are passed in as separate state objects, and
 * most navigation helpers reset several of them together so only one overlay stays visible.
 * Catalog feeds load lazily: a tab or filter calls its loader only while that feed has no
 * sections. Watch-related helpers take artwork and media type from the current WatchUiState, and
 * the caller supplies the episode and position values.
 */

// On resume, notifies the view model and installs a downloaded update if the app may install packages.
private fun resumeObserver(
    viewModel: MainViewModel,
    context: Context,
    updateState: State<AppUpdateState>
): LifecycleEventObserver {
    // Every event other than ON_RESUME is ignored. updateState is read when the event fires, not
    // when the observer is built, so the latest update state is checked on each resume.
    return LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            viewModel.onAppResumed()
            val st = updateState.value
            // Both conditions are rechecked on every resume. If the install permission was missing
            // earlier, a later resume after it is granted triggers the install.
            if (st is AppUpdateState.ReadyToInstall &&
                AppUpdateManager.canInstallPackages(context)
            ) {
                viewModel.installDownloadedApk(context)
            }
        }
    }
}

/**
 * The item is pushed onto the end of the stack, so the last element is always the detail being
 * shown. Assigning a new list with plus, rather than changing the old one, is what lets Compose
 * see the change.
 */
private fun openDetail(
    viewModel: MainViewModel,
    detailStack: MutableState<List<MediaItem>>,
    item: MediaItem
) {
    detailStack.value = detailStack.value + item
    viewModel.loadDetail(item.subjectId, item)
}

private fun popDetail(
    detailStack: MutableState<List<MediaItem>>,
    viewModel: MainViewModel
) {
    // dropLast on an empty list returns an empty list, so popping an empty stack is harmless.
    val updated = detailStack.value.dropLast(1)
    detailStack.value = updated
    // Popping from [A, B] leaves [A] and reloads A's detail. Popping the last entry leaves an
    // empty list, and nothing is loaded.
    updated.lastOrNull()?.let { viewModel.loadDetail(it.subjectId, it) }
}

/**
 * Season, episode and start position default to zero. A movie or a fresh start can therefore call
 * this with just the identity and artwork fields.
 */
private fun playItem(
    viewModel: MainViewModel,
    subjectId: String,
    title: String,
    posterUrl: String,
    backdropUrl: String,
    mediaType: MediaType,
    season: Int = 0,
    episode: Int = 0,
    startPosMs: Long = 0L
) {
    viewModel.openWatch(
        subjectId,
        title,
        posterUrl,
        backdropUrl,
        mediaType,
        season,
        episode,
        startPosMs
    )
}

private fun openPlatformsDirectory(
    viewModel: MainViewModel,
    detailStack: MutableState<List<MediaItem>>,
    isSearchOpen: MutableState<Boolean>,
    accountSubPage: MutableState<AccountSubPage>,
    catalogMode: MutableState<CatalogMode?>,
    currentTab: MutableState<BottomTab>
) {
    // Every overlay is cleared before the tab changes: the detail stack, search, the account
    // sub-page and the catalog mode. Without this, an open detail or search would stay on top of
    // the platforms screen.
    detailStack.value = emptyList(); isSearchOpen.value = false
    accountSubPage.value = AccountSubPage.NONE
    catalogMode.value = null; currentTab.value = BottomTab.PLATFORMS
    // The selected platform is cleared before the list reloads, so the directory opens at its top
    // level.
    viewModel.selectPlatform(null)
    viewModel.loadPlatforms()
}


private fun onDownloadStream(
    viewModel: MainViewModel,
    context: Context,
    activeWatch: WatchUiState,
    sid: String,
    title: String,
    se: Int,
    ep: Int
) {
    // The id, title, season and episode come from the caller. Poster, backdrop and media type are
    // always taken from activeWatch.
    viewModel.downloadStream(
        context,
        sid,
        title,
        se,
        ep,
        activeWatch.posterUrl,
        activeWatch.backdropUrl,
        activeWatch.mediaType
    )
}

private fun onSaveProgress(
    viewModel: MainViewModel,
    activeWatch: WatchUiState,
    se: Int,
    ep: Int,
    pos: Long,
    dur: Long
) {
    // Identity and artwork come from activeWatch, so the progress is always stored for the title
    // now being watched. The caller supplies only the episode, position and duration.
    viewModel.saveWatchProgress(
        activeWatch.subjectId,
        activeWatch.title,
        activeWatch.posterUrl,
        activeWatch.backdropUrl,
        activeWatch.mediaType,
        se,
        ep,
        pos,
        dur
    )
}

private fun onSidebarDestination(
    viewModel: MainViewModel,
    accountSubPage: MutableState<AccountSubPage>,
    catalogMode: MutableState<CatalogMode?>,
    isSearchOpen: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    moviesState: androidx.compose.runtime.State<CatalogUiState>,
    tvShowsState: androidx.compose.runtime.State<CatalogUiState>,
    detailStack: MutableState<List<MediaItem>>,
    subscriptionBlockedNotice: MutableState<Boolean>,
    dest: TvSidebarDestination
) {
    // SEARCH leaves currentTab unchanged, so closing search returns to the same tab. MY_LIST and
    // PREMIUM also keep the tab and open an account sub-page over it.
    when (dest) {
        TvSidebarDestination.SEARCH -> {
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            isSearchOpen.value = true
        }
        TvSidebarDestination.HOME -> {
            isSearchOpen.value = false
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            currentTab.value = BottomTab.HOME
        }
        TvSidebarDestination.MOVIES -> {
            isSearchOpen.value = false
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            currentTab.value = BottomTab.MOVIES
            // The movies feed loads only while it has no sections, so returning to the tab shows
            // the feed already loaded.
            if (moviesState.value.feed.sections.isEmpty()) {
                viewModel.loadMoviesPage()
            }
        }
        TvSidebarDestination.SERIES -> {
            isSearchOpen.value = false
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            currentTab.value = BottomTab.SERIES
            if (tvShowsState.value.feed.sections.isEmpty()) {
                viewModel.loadTvShowsPage()
            }
        }
        TvSidebarDestination.LIVE_TV -> {
            isSearchOpen.value = false
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            currentTab.value = BottomTab.LIVE_TV
        }
        TvSidebarDestination.PLATFORMS -> {
            openPlatformsDirectory(
                viewModel, detailStack, isSearchOpen, accountSubPage, catalogMode, currentTab
            )
        }
        TvSidebarDestination.MY_LIST -> {
            isSearchOpen.value = false
            catalogMode.value = null
            accountSubPage.value = AccountSubPage.MY_LIST
        }
        TvSidebarDestination.PREMIUM -> {
            isSearchOpen.value = false
            catalogMode.value = null
            // The blocked-subscription notice is dismissed so it does not appear over the plans
            // page.
            subscriptionBlockedNotice.value = false
            accountSubPage.value = AccountSubPage.SUBSCRIPTION
            viewModel.loadSubscriptionPlans()
        }
        TvSidebarDestination.ACCOUNT -> {
            isSearchOpen.value = false
            accountSubPage.value = AccountSubPage.NONE
            catalogMode.value = null
            currentTab.value = BottomTab.ACCOUNT
        }
    }
}

private fun onSubscriptionBlockedConfirm(
    viewModel: MainViewModel,
    subscriptionBlockedNotice: MutableState<Boolean>,
    accountSubPage: MutableState<AccountSubPage>
) {
    // These steps repeat the PREMIUM sidebar branch: hide the notice, open the subscription page
    // and then fetch the plans.
    subscriptionBlockedNotice.value = false
    accountSubPage.value = AccountSubPage.SUBSCRIPTION
    viewModel.loadSubscriptionPlans()
}

private fun onHomeFilter(
    viewModel: MainViewModel,
    catalogMode: MutableState<CatalogMode?>,
    moviesState: androidx.compose.runtime.State<CatalogUiState>,
    tvShowsState: androidx.compose.runtime.State<CatalogUiState>,
    banglaDubState: androidx.compose.runtime.State<CatalogUiState>,
    indianState: androidx.compose.runtime.State<CatalogUiState>,
    detailStack: MutableState<List<MediaItem>>,
    isSearchOpen: MutableState<Boolean>,
    accountSubPage: MutableState<AccountSubPage>,
    currentTab: MutableState<BottomTab>,
    filter: HomeFilter
) {
    // Only ALL is stored as the home filter. The other filters set only catalogMode and leave the
    // tab, search and detail stack as they are; PLATFORMS is the exception and resets them all.
    when (filter) {
        HomeFilter.MOVIES -> {
            catalogMode.value = CatalogMode.MOVIES
            if (moviesState.value.feed.sections.isEmpty()) {
                viewModel.loadMoviesPage()
            }
        }
        HomeFilter.TV_SHOWS -> {
            catalogMode.value = CatalogMode.TV_SHOWS
            if (tvShowsState.value.feed.sections.isEmpty()) {
                viewModel.loadTvShowsPage()
            }
        }
        HomeFilter.BANGLA_DUB -> {
            catalogMode.value = CatalogMode.BANGLA_DUB
            if (banglaDubState.value.feed.sections.isEmpty()) {
                viewModel.loadBanglaDubsPage()
            }
        }
        HomeFilter.INDIAN -> {
            catalogMode.value = CatalogMode.INDIAN
            if (indianState.value.feed.sections.isEmpty()) {
                viewModel.loadIndianPage()
            }
        }
        HomeFilter.PLATFORMS -> {
            openPlatformsDirectory(
                viewModel, detailStack, isSearchOpen, accountSubPage, catalogMode, currentTab
            )
        }
        HomeFilter.MY_LIST -> catalogMode.value = CatalogMode.MY_LIST
        // ALL goes through the view model and leaves catalogMode as it was.
        HomeFilter.ALL -> viewModel.setHomeFilter(HomeFilter.ALL)
    }
}

private fun onTvPairingAccepted(
    viewModel: MainViewModel,
    showTvQrDialog: MutableState<Boolean>,
    token: String,
    pass: String,
    expires: String
) {
    // The QR dialog is closed before the session is accepted, so it does not stay on screen while
    // the view model handles the pairing.
    showTvQrDialog.value = false
    viewModel.acceptTvPairingSession(token, pass, expires)
}

private fun onScannerMessage(
    viewModel: MainViewModel,
    showMobileScannerDialog: MutableState<Boolean>,
    msg: String
) {
    // The scanner dialog closes first, and msg is then shown as a toast.
    showMobileScannerDialog.value = false
    viewModel.showToast(msg)
}

/** The TV sidebar's entries in rail order, each with the label it shows. */
private val tvSidebarEntries = listOf(
    TvSidebarDestination.SEARCH to "Search",
    TvSidebarDestination.HOME to "Home",
    TvSidebarDestination.MOVIES to "Movies",
    TvSidebarDestination.SERIES to "Series",
    TvSidebarDestination.LIVE_TV to "Live TV",
    TvSidebarDestination.PLATFORMS to "18+",
    TvSidebarDestination.MY_LIST to "My List",
    TvSidebarDestination.PREMIUM to "Premium",
    TvSidebarDestination.ACCOUNT to "Account"
)

/**
 * The app shell: splash, profile pick, then the TV layout of a sidebar beside one page. The page is
 * the first that applies of watch, detail stack, search, account sub-page, catalog mode and tab.
 * Dialogs, toasts, the access gate, presence and the resume observer are handled here too.
 */
@Composable
fun ClickSubRoot(
    isInPiPMode: Boolean,
    onWatchActiveForPipChange: (Boolean) -> Unit,
    onRequestPiP: () -> Unit
) {
    val viewModel: MainViewModel = viewModel()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val stage = remember { mutableStateOf(AppStage.SPLASH) }
    val currentTab = remember { mutableStateOf(BottomTab.HOME) }
    val catalogMode = remember { mutableStateOf<CatalogMode?>(null) }
    val accountSubPage = remember { mutableStateOf(AccountSubPage.NONE) }
    val subscriptionBlockedNotice = remember { mutableStateOf(false) }
    val showTvQrDialog = remember { mutableStateOf(false) }
    val showMobileScannerDialog = remember { mutableStateOf(false) }
    val showQuickAuthDialog = remember { mutableStateOf(false) }
    val isSearchOpen = remember { mutableStateOf(false) }
    val detailStack = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    val showServerUrlDialog = remember { mutableStateOf(false) }

    val homeState = viewModel.homeState.collectAsState()
    val moviesState = viewModel.moviesState.collectAsState()
    val tvShowsState = viewModel.tvShowsState.collectAsState()
    val banglaDubState = viewModel.banglaDubState.collectAsState()
    val indianState = viewModel.indianState.collectAsState()
    val liveTvState = viewModel.liveTvState.collectAsState()
    val searchState = viewModel.searchState.collectAsState()
    val detailState = viewModel.detailState.collectAsState()
    val watchState = viewModel.watchState.collectAsState()
    val myList = viewModel.myList.collectAsState()
    val downloads = viewModel.downloads.collectAsState()
    val watchHistory = viewModel.watchHistory.collectAsState()
    val recentSearches = viewModel.recentSearches.collectAsState()
    val baseUrl = viewModel.baseUrl.collectAsState()
    val activeProfileId = viewModel.activeProfileId.collectAsState()
    val autoPlayNext = viewModel.autoPlayNext.collectAsState()
    val defaultQuality = viewModel.defaultQuality.collectAsState()
    val preferredSubLang = viewModel.preferredSubLang.collectAsState()
    val toastMsg = viewModel.toastMessage.collectAsState()
    val accountState = viewModel.accountState.collectAsState()
    val platformsState = viewModel.platformsState.collectAsState()
    val accessGateTabRequest = viewModel.accessGateTabRequest.collectAsState()
    val updateState = viewModel.updateState.collectAsState()

    DisposableEffect(lifecycleOwner) { observeLifecycle(lifecycleOwner, viewModel, context, updateState) }

    val toast = toastMsg.toastMsg
    LaunchedEffect(toast) {
        if (toast != null) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    // AUTH_OR_CODE asks for sign-in, SUBSCRIPTION raises the blocked notice; either is consumed once.
    val gateRequest = accessGateTabRequest.accessGateTabRequest
    LaunchedEffect(gateRequest) {
        when (gateRequest) {
            "AUTH_OR_CODE" -> showQuickAuthDialog.showQuickAuthDialog = true
            "SUBSCRIPTION" -> subscriptionBlockedNotice.subscriptionBlockedNotice = true
            else -> return@LaunchedEffect
        }
        viewModel.consumeAccessGateTabRequest()
    }

    val activeWatch = watchState.watchState
    val mode = catalogMode.catalogMode
    LaunchedEffect(activeWatch != null) { onWatchActiveForPipChange(activeWatch != null) }

    val presenceScreen = when {
        activeWatch != null -> "watch"
        detailStack.detailStack.isNotEmpty() -> "detail"
        isSearchOpen.isSearchOpen -> "search"
        accountSubPage.accountSubPage != AccountSubPage.NONE -> accountSubPage.accountSubPage.name.lowercase()
        mode != null -> mode.name.lowercase()
        else -> currentTab.currentTab.name.lowercase()
    }
    LaunchedEffect(presenceScreen) { viewModel.updatePresenceScreen(presenceScreen) }

    val onDestination: (TvSidebarDestination) -> Unit = {
        onSidebarDestination(
            viewModel, accountSubPage, catalogMode, isSearchOpen, currentTab,
            moviesState, tvShowsState, detailStack, subscriptionBlockedNotice, it
        )
    }
    val openItem: (MediaItem) -> Unit = { openDetail(viewModel, detailStack, it) }
    val playMedia: (MediaItem) -> Unit = {
        playItem(viewModel, it.subjectId, it.title, it.posterUrl, it.backdropUrl, it.mediaType)
    }
    val resumeProgress: (WatchProgress) -> Unit = {
        playItem(viewModel, it.subjectId, it.title, it.posterUrl, it.backdropUrl, it.mediaType, it.season, it.episode, it.positionMs)
    }
    val myListIds = myList.myList.map { it.subjectId }.toSet()

    @Composable
    fun CatalogPage(title: String, state: CatalogUiState, onBack: () -> Unit, onGenreSelect: (String) -> Unit) =
        CatalogScreen(
            title = title, uiState = state, myListIds = myListIds, onBack = onBack,
            onGenreSelect = onGenreSelect, onPlayClick = playMedia, onItemClick = openItem,
            onToggleMyList = viewModel::toggleMyList
        )

    @Composable
    fun MyListPage(onBack: () -> Unit) =
        MyListPageScreen(items = myList.myList, onBack = onBack, onItemClick = openItem, onRemove = viewModel::toggleMyList)

    when (stage.stage) {
        AppStage.SPLASH -> SplashScreen(onFinished = { stage.stage = AppStage.PROFILES })
        AppStage.PROFILES -> ProfileSelectionScreen(
            profiles = viewModel.profiles,
            activeProfileId = activeProfileId.activeProfileId,
            onSelectProfile = { viewModel.setActiveProfile(it.id); stage.stage = AppStage.MAIN }
        )
        AppStage.MAIN -> if (activeWatch != null) {
            WatchScreen(
                watchState = activeWatch,
                liveChannels = liveTvState.liveTvState.allChannels,
                autoPlayNext = autoPlayNext.autoPlayNext,
                defaultQuality = defaultQuality.defaultQuality,
                preferredSubLang = preferredSubLang.preferredSubLang,
                isInPiPMode = isInPiPMode,
                onSaveProgress = { se, ep, pos, dur -> onSaveProgress(viewModel, activeWatch, se, ep, pos, dur) },
                onSwitchDubOrEpisode = viewModel::switchWatchEpisodeOrDub,
                onDownload = { sid, title, se, ep -> onDownloadStream(viewModel, context, activeWatch, sid, title, se, ep) },
                onSelectSuggestion = playMedia,
                onSelectLiveChannel = viewModel::playLiveChannel,
                onClose = { viewModel.closeWatch() }
            )
        } else Row(Modifier.fillMaxSize().background(ClickSubColors.black)) {
            // The sidebar stays out of the detail page, which is left through its back button.
            if (detailStack.detailStack.isEmpty()) {
                val selected = when {
                    isSearchOpen.isSearchOpen -> TvSidebarDestination.SEARCH
                    accountSubPage.accountSubPage == AccountSubPage.MY_LIST -> TvSidebarDestination.MY_LIST
                    accountSubPage.accountSubPage == AccountSubPage.SUBSCRIPTION -> TvSidebarDestination.PREMIUM
                    else -> TvSidebarDestination.valueOf(currentTab.currentTab.name)
                }
                Column(Modifier.width(120.dp).fillMaxHeight().background(ClickSubColors.surface).padding(vertical = 24.dp).testTag("tv_sidebar")) {
                    tvSidebarEntries.forEach { (dest, label) ->
                        Text(
                            label,
                            color = if (dest == selected) ClickSubColors.white else ClickSubColors.textMuted,
                            fontWeight = if (dest == selected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth().tvFocusHighlight().clickable { onDestination(dest) }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        )
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when {
                    detailStack.detailStack.isNotEmpty() -> DetailScreen(
                        uiState = detailState.detailState,
                        isInMyList = detailStack.detailStack.last().subjectId in myListIds,
                        onBack = { popDetail(detailStack, viewModel) },
                        onPlayMovieOrEpisode = { d, se, ep ->
                            playItem(viewModel, d.subjectId, d.title, d.posterUrl, d.backdropUrl, d.mediaType, se ?: 0, ep ?: 0)
                        },
                        onDownload = { d, se, ep ->
                            viewModel.downloadStream(context, d.subjectId, d.title, se ?: 0, ep ?: 0, d.posterUrl, d.backdropUrl, d.mediaType)
                        },
                        onToggleMyList = viewModel::toggleMyList,
                        onSelectSeason = viewModel::selectSeason,
                        // A dub is its own subject, opened as a detail on top of this one.
                        onSelectDub = { lang ->
                            val d = detailState.detailState.detail
                            d?.dubs?.firstOrNull { it.langName == lang }?.let { openItem(MediaItem(it.subjectId, d.title)) }
                        },
                        onRelatedClick = openItem
                    )
                    isSearchOpen.isSearchOpen -> SearchScreen(
                        uiState = searchState.searchState,
                        recentSearches = recentSearches.recentSearches,
                        onQueryChange = viewModel::onSearchQueryChange,
                        onTypeChange = viewModel::onSearchTypeChange,
                        onClearRecent = viewModel::clearRecentSearches,
                        onItemClick = openItem,
                        onClose = { isSearchOpen.isSearchOpen = false }
                    )
                    accountSubPage.accountSubPage != AccountSubPage.NONE -> {
                        val closeSubPage = { accountSubPage.accountSubPage = AccountSubPage.NONE }
                        when (accountSubPage.accountSubPage) {
                            AccountSubPage.MY_LIST -> MyListPage(onBack = closeSubPage)
                            AccountSubPage.CONTINUE_WATCHING -> ContinueWatchingPageScreen(
                                items = watchHistory.watchHistory,
                                onBack = closeSubPage,
                                onResume = resumeProgress,
                                onRemove = { viewModel.removeWatchProgress(it.subjectId) },
                                onClearAll = viewModel::clearWatchHistory
                            )
                            AccountSubPage.DOWNLOADS -> DownloadsScreen(
                                downloads = downloads.downloads,
                                onSearchClick = { onDestination(TvSidebarDestination.SEARCH) },
                                onBrowseClick = { onDestination(TvSidebarDestination.HOME) },
                                onPlayOffline = viewModel::playOfflineDownload,
                                onDeleteDownload = viewModel::deleteDownload
                            )
                            AccountSubPage.SUBSCRIPTION -> SubscriptionScreen(
                                accountState = accountState.accountState,
                                blockedNotice = subscriptionBlockedNotice.subscriptionBlockedNotice,
                                onBack = closeSubPage,
                                onRefreshPlans = viewModel::loadSubscriptionPlans,
                                onStartCheckout = viewModel::startPlanCheckout,
                                onConsumeRedirect = viewModel::consumePendingRedirect,
                                onRedeemCode = viewModel::redeemAccessCode,
                                onRequestSignIn = { showQuickAuthDialog.showQuickAuthDialog = true }
                            )
                            AccountSubPage.NONE -> Unit
                        }
                    }
                    mode != null -> {
                        val closeCatalog = { catalogMode.catalogMode = null }
                        when (mode) {
                            CatalogMode.MOVIES -> CatalogPage("Movies", moviesState.moviesState, closeCatalog) { viewModel.loadMoviesPage(it) }
                            CatalogMode.TV_SHOWS -> CatalogPage("Series", tvShowsState.tvShowsState, closeCatalog) { viewModel.loadTvShowsPage(it) }
                            CatalogMode.BANGLA_DUB -> CatalogPage("Bangla Dub", banglaDubState.banglaDubState, closeCatalog) { }
                            CatalogMode.INDIAN -> CatalogPage("Indian", indianState.indianState, closeCatalog) { }
                            CatalogMode.MY_LIST -> MyListPage(onBack = closeCatalog)
                        }
                    }
                    else -> when (currentTab.currentTab) {
                        BottomTab.HOME -> HomeScreen(
                            uiState = homeState.homeState,
                            filteredFeed = viewModel.filteredHomeFeed(),
                            liveChannels = liveTvState.liveTvState.allChannels,
                            myListIds = myListIds,
                            watchHistory = watchHistory.watchHistory,
                            currentBaseUrl = baseUrl.baseUrl,
                            onFilterChange = {
                                onHomeFilter(
                                    viewModel, catalogMode, moviesState, tvShowsState, banglaDubState, indianState,
                                    detailStack, isSearchOpen, accountSubPage, currentTab, it
                                )
                            },
                            onCategorySelect = viewModel::setCategoryFilter,
                            onLanguageSelect = viewModel::selectLanguage,
                            onSearchClick = { onDestination(TvSidebarDestination.SEARCH) },
                            onOpenPremium = { onDestination(TvSidebarDestination.PREMIUM) },
                            onLiveChannelClick = viewModel::playLiveChannel,
                            onPlayClick = playMedia,
                            onResumeProgress = resumeProgress,
                            onRemoveProgress = { viewModel.removeWatchProgress(it.subjectId) },
                            onItemClick = openItem,
                            onToggleMyList = viewModel::toggleMyList,
                            onRetry = viewModel::loadHome,
                            onOpenSettings = { showServerUrlDialog.value = true }
                        )
                        BottomTab.MOVIES -> CatalogPage("Movies", moviesState.moviesState, { onDestination(TvSidebarDestination.HOME) }) { viewModel.loadMoviesPage(it) }
                        BottomTab.SERIES -> CatalogPage("Series", tvShowsState.tvShowsState, { onDestination(TvSidebarDestination.HOME) }) { viewModel.loadTvShowsPage(it) }
                        BottomTab.LIVE_TV -> LiveTvScreen(
                            uiState = liveTvState.liveTvState,
                            onSearch = viewModel::onLiveTvSearch,
                            onCountry = viewModel::onLiveTvCountry,
                            onCategory = viewModel::onLiveTvCategory,
                            onChannelClick = viewModel::playLiveChannel
                        )
                        BottomTab.PLATFORMS -> PlatformsScreen(
                            uiState = platformsState.platformsState,
                            onSelectPlatform = viewModel::selectPlatform,
                            onLoadMore = viewModel::loadNextPlatformPage,
                            onItemClick = openItem
                        )
                        BottomTab.ACCOUNT -> AccountScreen(
                            viewModel = viewModel,
                            onOpenSubscriptionPage = { onDestination(TvSidebarDestination.PREMIUM) },
                            onOpenSubPage = { accountSubPage.accountSubPage = it },
                            showTvQrDialog = showTvQrDialog,
                            showMobileScannerDialog = showMobileScannerDialog
                        )
                    }
                }
            }
        }
    }

    if (subscriptionBlockedNotice.subscriptionBlockedNotice && accountSubPage.accountSubPage != AccountSubPage.SUBSCRIPTION) {
        AlertDialog(
            onDismissRequest = { subscriptionBlockedNotice.subscriptionBlockedNotice = false },
            title = { Text("Subscription required") },
            text = { Text("An active plan is needed to watch this title.") },
            // The detail stack is cleared so the plans page is not hidden under a detail.
            confirmButton = {
                TextButton(onClick = {
                    detailStack.detailStack = emptyList()
                    onSubscriptionBlockedConfirm(viewModel, subscriptionBlockedNotice, accountSubPage)
                }) { Text("View plans") }
            },
            dismissButton = {
                TextButton(onClick = { subscriptionBlockedNotice.subscriptionBlockedNotice = false }) { Text("Close") }
            }
        )
    }
    if (showQuickAuthDialog.showQuickAuthDialog) {
        ClickSubAuthDialog(viewModel = viewModel, onDismiss = { showQuickAuthDialog.showQuickAuthDialog = false })
    }
    if (showServerUrlDialog.value) {
        ServerUrlDialog(viewModel = viewModel, onDismiss = { showServerUrlDialog.value = false })
    }
    if (showTvQrDialog.showTvQrDialog) {
        TvQrLoginDialog(
            onDismiss = { showTvQrDialog.showTvQrDialog = false },
            onCredentialsReceived = { t, p, e -> onTvPairingAccepted(viewModel, showTvQrDialog, t, p, e) }
        )
    }
    if (showMobileScannerDialog.showMobileScannerDialog) {
        MobileQrScannerDialog(
            authToken = accountState.accountState.authToken,
            guestPass = accountState.accountState.guestPass,
            guestExpires = accountState.accountState.guestExpires,
            onDismiss = { showMobileScannerDialog.showMobileScannerDialog = false },
            onSuccess = { onScannerMessage(viewModel, showMobileScannerDialog, it) }
        )
    }
    ServerPopupDialog(viewModel)
    AppUpdateDialog(viewModel)
}
