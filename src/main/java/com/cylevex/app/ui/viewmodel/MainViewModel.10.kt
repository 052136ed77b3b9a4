/*
 * Drives account actions against the shop client and mirrors their results into a single account
 * UI state and stored preferences. Each action launches in viewModelScope, sets a loading flag,
 * wraps the client call in runCatching, and then copies the outcome into the state flow. Because
 * state is always replaced through copy, fields an action does not touch keep their previous
 * values.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.remote.ClickSubShopClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val prefs = ClickSubPreferences(application)
    val shopClient = ClickSubShopClient(application)

    /**
     * Every update reads the current value and writes back a copy, so partial changes from
     * different actions do not wipe each other's fields.
     */
    private val _accountState = MutableStateFlow(AccountUiState())

    fun redeemAccessCode(code: String) {
        // Blank input only sets an error; no loading flag is set and no request is launched.
        if (code.isBlank()) {
            _accountState.value = _accountState.value.copy(error = "Enter a valid access code")
            return
        }
        viewModelScope.launch {
            // Clearing message and error first keeps text from an earlier action from showing next
            // to this result.
            _accountState.value = _accountState.value.copy(isLoading = true, message = null, error = null)
            runCatching { shopClient.redeemCode(code) }
                .onSuccess { (newPass, triedMsg, expires) ->
                    var msg = triedMsg
                    // A blank pass means none was issued, so the stored pass is left as is; if
                    // only the expiry is non-blank, just the expiry is saved.
                    if (newPass.isNotBlank()) {
                        shopClient.guestPass = newPass
                        prefs.saveClickSubSession(guestPass = newPass, guestExpires = expires.ifBlank { null })
                    } else if (expires.isNotBlank()) {
                        prefs.saveClickSubSession(guestExpires = expires)
                    }
                    // For example, a message "Redeemed" with expiry "X" becomes "Redeemed
                    // (Expires: X)".
                    if (expires.isNotBlank()) msg += " (Expires: $expires)"
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        guestPass = shopClient.guestPass,
                        guestExpires = expires.ifBlank { _accountState.value.guestExpires },
                        message = msg
                    )
                    showToast(msg)
                    // Runs only after the client, preferences and state already hold the new pass.
                    syncAdminConfigAndSession()
                }
                .onFailure { err ->
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        error = err.localizedMessage ?: "Code redemption failed"
                    )
                }
        }
    }

    fun updateAccountProfile(name: String, phone: String, currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isLoading = true, message = null, error = null)
            runCatching { shopClient.updateProfile(name, phone, currentPassword, newPassword) }
                .onSuccess { msg ->
                    val freshUser = runCatching { shopClient.getMe() }.getOrNull()
                    if (freshUser != null) {
                        prefs.saveClickSubSession(user = freshUser)
                    }
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        user = freshUser ?: _accountState.value.user,
                        message = msg
                    )
                    showToast(msg)
                }
                .onFailure { err ->
                    _accountState.value = _accountState.value.copy(
                        isLoading = false,
                        error = err.localizedMessage ?: "Update failed"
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

}
