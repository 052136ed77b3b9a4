/*
 * Drives the account screen's device list, subscription plans and checkout through the shop
 * client. Each successful result is folded into one AccountUiState flow by copying its current
 * value. Device calls return a (limit, devices) pair, and the two fields are replaced together.
 * Checkout stores a pending flag before it exposes the URL. onAppResumed consumes that flag once
 * to trigger a refresh, so a resume refreshes only after startPlanCheckout has succeeded.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.data.remote.ClickSubShopClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val prefs: ClickSubPreferences,
    private val shopClient: ClickSubShopClient,
) : AndroidViewModel(application) {

    /**
     * Every update copies the current value, so fields not named in a copy keep their earlier
     * contents.
     */
    private val _accountState = MutableStateFlow(AccountUiState())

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
                    devicesLimit = limit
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
                    devicesLimit = limit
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
                    devicesLimit = limit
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
            _accountState.value = _accountState.value.copy(checkoutBusy = true, checkoutError = null)
            val checkoutResult = runCatching {
                shopClient.checkout(planId, gateway)
            }.getOrElse { error ->
                _accountState.value = _accountState.value.copy(
                    checkoutBusy = false,
                    checkoutError = error.localizedMessage ?: "Checkout failed"
                )
                return@launch
            }
            // An empty or whitespace-only URL counts as failure, and in that case the pending flag
            // is not set.
            if (checkoutResult.isBlank()) {
                _accountState.value = _accountState.value.copy(
                    checkoutBusy = false,
                    checkoutError = "Checkout URL unavailable"
                )
                return@launch
            }
            // Remember the pending checkout so the subscription is refreshed on resume
            prefs.setPendingCheckout(true)
            _accountState.value = _accountState.value.copy(
                checkoutBusy = false,
                checkoutUrl = checkoutResult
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

}
