/*
 * Holds one immutable snapshot of the account screen: auth token, user, guest pass, admin config,
 * plans, payments, devices, progress flags and messages. Changes need copy(), and
 * hasActiveSubscription is recomputed from the user and guest fields on every read.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.ClickSubAdminConfig
import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.data.model.ClickSubPayment
import com.cylevex.app.data.model.ClickSubPlan
import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.ui.screens.computeDaysLeftFromDate

data class AccountUiState(
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val user: ClickSubUser? = null,
    val authToken: String = "",
    val guestPass: String = "",
    val guestExpires: String = "",
    val config: ClickSubAdminConfig = ClickSubAdminConfig(),
    val plans: List<ClickSubPlan> = emptyList(),
    val payments: List<ClickSubPayment> = emptyList(),
    val devices: List<ClickSubDevice> = emptyList(),
    val maxDevices: Int = 0,
    val pendingRedirectUrl: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null
) {
    // A paid, non-expired plan or a guest pass counts as an active subscription.
    val hasActiveSubscription: Boolean
        get() {
            // A missing or blank user expiry falls back to guestExpires, so a null user is judged
            // by the guest date.
            val resolvedExpiry = user?.expires.orEmpty().ifBlank { guestExpires }
            val computedDays = computeDaysLeftFromDate(resolvedExpiry)
            // A null or blank daysLeft counts as unexpired, while daysLeft "0" passes only if the
            // computed days are positive.
            val expiresOk = (user?.daysLeft?.toIntOrNull()?.let { it > 0 } ?: false) ||
                (computedDays != null && computedDays > 0) ||
                user?.daysLeft.isNullOrBlank()
            // Matching ignores case, so plan "FREE" or "free account" fails.
            val activePlanUser = user != null
                && !user.plan.isNullOrBlank()
                && !user.plan.equals("free", ignoreCase = true)
                && !user.plan.equals("Free account", ignoreCase = true)
                && expiresOk
            // A non-blank guestPass makes this true whatever guestExpires holds.
            return activePlanUser || guestPass.isNotBlank()
        }
}
