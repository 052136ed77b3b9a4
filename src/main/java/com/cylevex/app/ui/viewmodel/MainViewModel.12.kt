/*
 * Holds account and platform-browsing UI state in two MutableStateFlows, each replaced with a copy
 * of its current value on every change. Public actions check this state, then launch coroutines in
 * viewModelScope that call ClickSubShopClient and write loading flags, results or error text back.
 * Platform content is paged: selecting a platform resets paging and loads page 1, and later pages
 * are appended.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ClickSubPlatform
import com.cylevex.app.data.remote.ClickSubShopClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = ClickSubPreferences(getApplication())
    private val shopClient = ClickSubShopClient()

    /**
     * Replaced whole via copy(), never mutated in place, so each update reads the latest value
     * first.
     */
    private val _accountState = MutableStateFlow(AccountUiState())
    private val _platformsState = MutableStateFlow(PlatformsUiState())

    fun logoutAccount(allDevices: Boolean) {
        viewModelScope.launch {
            // The flag stays true until local auth is cleared below.
            _accountState.value = _accountState.value.copy(isAuthExchanging = true)
            shopClient.logout(allDevices)
            // Clear stored auth
            shopClient.setAuthToken("")
            prefs.clearClickSubAuth()
            // Reset UI state
            _accountState.value = _accountState.value.copy(
                isAuthExchanging = false,
                subscription = null,
                authToken = "",
                serials = emptyList(),
                message = if (allDevices) "Signed out from all devices" else "Signed out"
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
                filteredPlatformItems = emptyList(),
                platformPage = 1,
                hasMore = false,
                contentError = null
            )
            return
        }
        _platformsState.value = _platformsState.value.copy(
            selectedPlatform = platform,
            platformItems = emptyList(),
            filteredPlatformItems = emptyList(),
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
                    contentTotal = paged.total,
                    hasMore = paged.hasMore,
                    platformPage = 1,
                    platformItems = paged.items,
                    filteredPlatformItems = paged.items.take(6),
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
}
