/*
 * Gives the root screen short named properties over Compose state holders and wires lifecycle
 * events into a handler. The MutableState extensions read and write the holder's value, so an
 * assignment reaches every composable reading that holder. The State extensions only read, since
 * State exposes no setter. observeLifecycle is meant to run inside a DisposableEffect. It adds an
 * observer that hands each event, with the view model, context and update-state holder, to
 * onLifecycleEvent. The disposal it returns removes that observer again.
 */
package com.cylevex.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.model.ConnectionStatus
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.ui.viewmodel.CatalogUiState
import com.cylevex.app.ui.viewmodel.DetailUiState
import com.cylevex.app.ui.viewmodel.HomeUiState
import com.cylevex.app.ui.viewmodel.LiveTvUiState
import com.cylevex.app.ui.viewmodel.MainViewModel
import com.cylevex.app.ui.viewmodel.PlatformsUiState
import com.cylevex.app.ui.viewmodel.SearchUiState
import com.cylevex.app.ui.viewmodel.WatchUiState
import com.cylevex.app.util.AppUpdateState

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
internal var MutableState<CatalogMode>.catalogMode: CatalogMode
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
private val State<WatchUiState>.watchState: WatchUiState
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
private val State<String>.toastMsg: String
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
private val State<String>.accessGateTabRequest: String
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
