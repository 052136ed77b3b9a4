/*
 * These helpers turn UI events into writes on shared Compose state holders and calls on
 * MainViewModel, so screens can hand off navigation without owning it. The detail stack, search
 * flag, account sub-page, catalog mode and bottom tab are passed in as separate state objects, and
 * most navigation helpers reset several of them together so only one overlay stays visible.
 * Catalog feeds load lazily: a tab or filter calls its loader only while that feed has no
 * sections. Watch-related helpers take artwork and media type from the current WatchUiState, and
 * the caller supplies the episode and position values.
 */
package com.cylevex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.ui.tv.TvSidebarDestination
import com.cylevex.app.ui.viewmodel.HomeFilter
import com.cylevex.app.ui.viewmodel.MainViewModel
import com.cylevex.app.ui.viewmodel.WatchUiState
import com.cylevex.app.util.AppUpdateManager
import com.cylevex.app.util.AppUpdateState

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
    // These filters set only catalogMode and leave the tab, search and detail stack as they are.
    // PLATFORMS is the exception and resets them all.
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
