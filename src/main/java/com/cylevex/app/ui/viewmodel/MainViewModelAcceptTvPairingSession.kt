/*
 * Applies a TV pairing session's credentials to the shop client, preferences and account state,
 * then refreshes config, plans and platforms in that order.
 */
package com.cylevex.app.ui.viewmodel

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun MainViewModel.acceptTvPairingSessionWork(token: String, pass: String, expires: String) {
    // A blank token or pass leaves the client's current value in place, and account state copies
    // from the client, so it always shows whichever credential is active.
    if (token.isNotBlank()) shopClient.authToken = token
    if (pass.isNotBlank()) shopClient.guestPass = pass
    prefs.saveClickSubSession(
        token = token.takeIf { it.isNotBlank() },
        pass = pass.takeIf { it.isNotBlank() },
        passExpires = expires.takeIf { it.isNotBlank() },
    )
    _accountState.value = _accountState.value.copy(
        authToken = shopClient.authToken,
        guestPass = shopClient.guestPass,
        guestExpires = expires.takeIf { it.isNotBlank() } ?: _accountState.value.guestExpires,
        statusMessage = "TV signed in via QR / 4-Digit Code!",
    )
    showToast("TV logged in successfully!")
    syncAdminConfigAndSession()
    loadSubscriptionPlans()
    loadPlatforms(force = true)
}
