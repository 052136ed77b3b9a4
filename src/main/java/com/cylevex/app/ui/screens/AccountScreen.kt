/*
 * The Account tab: the TV account panel, the plan status, the shortcuts, the signed-in devices
 * and the settings in one list, with the dialogs their flags open. Every action goes to the view
 * model; the sub-pages, the subscription page and the TV QR dialog belong to the caller.
 */
package com.cylevex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.cylevex.app.AccountSubPage
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.tv.AccountDevicesItem
import com.cylevex.app.ui.tv.TvNetflixAccountContent
import com.cylevex.app.ui.tv.TvNetflixSubscriptionContent
import com.cylevex.app.ui.viewmodel.MainViewModel

/**
 * Builds the Account tab from the view model's flows. It collects the account state, the lists and
 * the settings as Compose state, and keeps local flags for the auth, redeem, profile, payments,
 * quality and subtitle dialogs. It passes those flags into the section objects, so a row click
 * sets a flag and the matching dialog below the list appears. The two MutableState parameters
 * belong to the caller, which shows the TV QR and scanner dialogs when they turn true.
 */
@Composable
fun AccountScreen(
    viewModel: MainViewModel,
    onOpenSubscriptionPage: () -> Unit,
    onOpenSubPage: (AccountSubPage) -> Unit,
    showTvQrDialog: MutableState<Boolean>,
    showMobileScannerDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // Each collectAsState subscribes while this composable is in composition. A new value from the
    // view model recomposes the screen and rebuilds every section object below with the fresh
    // values.
    val accountState by viewModel.accountState.collectAsState()
    val myList by viewModel.myList.collectAsState()
    val watchHistory by viewModel.watchHistory.collectAsState()
    val downloads by viewModel.downloads.collectAsState()
    val defaultQuality by viewModel.defaultQuality.collectAsState()
    val preferredSubLang by viewModel.preferredSubLang.collectAsState()
    val autoPlayNext by viewModel.autoPlayNext.collectAsState()
    val wifiOnlyDownload by viewModel.wifiOnlyDownload.collectAsState()
    // remember keeps these flags across recompositions but not after the screen leaves
    // composition, so every dialog flag starts as false again when the tab is re-entered.
    val showAuthDialog = remember { mutableStateOf(false) }
    val showRedeemDialog = remember { mutableStateOf(false) }
    val showEditProfile = remember { mutableStateOf(false) }
    val showPaymentsDialog = remember { mutableStateOf(false) }
    val showQualitySheet = remember { mutableStateOf(false) }
    val showSubLangSheet = remember { mutableStateOf(false) }
    // runCatching drops any exception from startActivity, for example when no app can open the
    // URL, so a failed link does nothing visible.
    val openExternalUrl: (String) -> Unit = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    val user = accountState.user
    // The effect is keyed on the user id, so devices load when a user signs in or the account
    // changes, not on every recomposition. When the id turns null the effect restarts but loads
    // nothing.
    LaunchedEffect(user?.id) { if (user != null) viewModel.loadLoggedDevices() }
    // The Downloads and Wi-Fi-only rows are shown on this build too, so isTv is false for them.
    val showPhoneRows = false

    LazyColumn(Modifier.fillMaxSize().background(ClickSubColors.black)) {
        item {
            // For a null user or a blank expires value, the expression becomes "" and then falls
            // back to the guest expiry. With user.expires "" and a guest expiry set, the guest
            // date drives both the days count and the shown date.
            val expiry = user?.expires.orEmpty().ifBlank { accountState.guestExpires }
            // The plan name falls back to "Access Code Pass". daysLeft prefers the user's own
            // value and otherwise counts from the expiry. A null result from
            // computeDaysLeftFromDate becomes an empty string.
            TvNetflixSubscriptionContent(
                active = accountState.hasActiveSubscription,
                accountState = accountState,
                onRequestSignIn = { viewModel.clearAccountMessages(); showAuthDialog.value = true },
                pkg = user?.plan.orEmpty().ifBlank { "Access Code Pass" },
                daysLeft = user?.daysLeft.orEmpty().ifBlank { computeDaysLeftFromDate(expiry)?.toString().orEmpty() },
                expiryDate = formatExpiryDateOnly(expiry),
                blockedNotice = false,
            )
        }
        item {
            // The object is built with positional arguments and invoked at once with (). Several
            // arguments are lambdas or flags of the same type, so swapping two of them still
            // compiles but wires the wrong action.
            TvNetflixAccountContent(
                user, accountState, { showTvQrDialog.value = true }, viewModel::clearAccountMessages,
                showAuthDialog, showRedeemDialog, onOpenSubscriptionPage, viewModel::refreshMeAndPayments,
                showEditProfile, showPaymentsDialog, viewModel::updateAccountProfile, viewModel::logoutAccount,
            )()
        }
        item {
            // Sub-page callbacks only wrap an AccountSubPage value, so navigation stays with the
            // caller. Downloads passes only its count, not the list.
            AccountShortcutsSection(
                accountState, onOpenSubscriptionPage, myList, { onOpenSubPage(AccountSubPage.MY_LIST) },
                watchHistory, { onOpenSubPage(AccountSubPage.CONTINUE_WATCHING) }, showPhoneRows,
                { showMobileScannerDialog.value = true }, downloads.size, { onOpenSubPage(AccountSubPage.DOWNLOADS) },
                viewModel::refreshMeAndPayments,
            )
        }
        // The devices section exists only with a signed-in user, matching the effect that loads
        // the device list.
        if (user != null) {
            item { AccountDevicesItem(accountState, viewModel::revokeOtherDevices, viewModel::revokeDevice)(this) }
        }
        item {
            // showQualitySheet and showSubLangSheet are the same state objects checked at the end
            // of this function. A row click inside the section therefore opens the dialog drawn
            // here.
            AccountSettingsSection(
                defaultQuality, preferredSubLang, autoPlayNext, viewModel::setAutoPlayNext, showPhoneRows,
                wifiOnlyDownload, viewModel::setWifiOnlyDownload, watchHistory, viewModel::clearWatchHistory,
                accountState, openExternalUrl, showQualitySheet, showSubLangSheet,
            )(this)
        }
    }

    // The dialogs are composed after the list, so they draw over it. Each dismiss lambda clears
    // only its own flag, and nothing stops two flags from being true at once.
    if (showAuthDialog.value) ClickSubAuthDialog(viewModel) { showAuthDialog.value = false }
    if (showRedeemDialog.value) RedeemCodeDialog(viewModel) { showRedeemDialog.value = false }
    if (showPaymentsDialog.value) PaymentsDialog(viewModel) { showPaymentsDialog.value = false }
    if (showQualitySheet.value) DefaultQualityDialog(viewModel) { showQualitySheet.value = false }
    if (showSubLangSheet.value) SubtitleLanguageDialog(viewModel) { showSubLangSheet.value = false }
}
