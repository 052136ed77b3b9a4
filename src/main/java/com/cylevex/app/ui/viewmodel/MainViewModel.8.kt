/*
 * Keeps account, popup and access-gate state for the main UI in state flows, backed by stored
 * preferences and a remote shop client. A config sync fetches the server config and user, then
 * keeps, saves or clears the session. It then reloads live TV, refreshes profile and payments when
 * a token exists, and checks popups. Background loops report the current screen and recheck
 * popups. The consume and clear methods reset one-shot fields once the UI has handled them.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.remote.ClickSubShopClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = ClickSubPreferences(application)
    private val shopClient = ClickSubShopClient()
    private val _accountState = MutableStateFlow(AccountUiState())
    private val _activePopup = MutableStateFlow<ClickSubPopup?>(null)
    private val _accessGateTabRequest = MutableStateFlow<String?>(null)

    @Volatile
    private var currentScreenForPresence: String = ""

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
        _accountState.value = _accountState.value.copy(message = null, error = null)
    }

    fun consumePendingRedirect() {
        _accountState.value = _accountState.value.copy(pendingRedirect = null)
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
                val token = shopClient.getAuthToken()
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
                    shopClient.setAuthToken("")
                    prefs.clearClickSubAuth()
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        authToken = "",
                        user = null,
                        adminConfig = cfg,
                        message = "Session expired or signed out from admin"
                    )
                } else {
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        adminConfig = cfg,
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

}
