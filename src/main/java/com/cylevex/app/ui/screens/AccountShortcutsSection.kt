/*
 * Builds the account screen's column of shortcut rows as one lazy-list item. Each row is an
 * AccountShortcutRow that forwards its tap to one of the caller's navigation or refresh callbacks.
 * The counts in the titles come from the lists and the number passed in, so they change only when
 * the caller recomposes with new values. Which rows appear depends on isTv and on whether the
 * state holds a signed-in user or a guest pass.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState

@Composable
internal fun LazyItemScope.AccountShortcutsSection(
    state: AccountUiState,
    onOpenSubscriptionPage: () -> Unit,
    myList: List<MediaItem>,
    onOpenMyListPage: () -> Unit,
    watchHistory: List<WatchProgress>,
    onOpenContinueWatchingPage: () -> Unit,
    isTv: Boolean,
    onOpenMobileQrScanner: () -> Unit,
    downloadsCount: Int,
    onOpenDownloads: () -> Unit,
    onRefreshAccount: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The subtitle has three cases: with no user or no plan it shows the upgrade prompt, with
        // a blank plan it shows the browse prompt, and any other plan string is shown as it is.
        AccountShortcutRow(
            icon = Icons.Default.WorkspacePremium,
            iconTint = ClickSubColors.red,
            title = "Subscription Plans & Billing",
            subtitle = state.user?.plan?.let { if (it.isBlank()) "Browse plans & unlock all ১৮+ platforms" else it } ?: "Upgrade or redeem code to unlock premium streams",
            onClick = onOpenSubscriptionPage
        )

        // The count in the title is the size of myList as passed in, not a value read from the
        // account state; three saved items give "My List (3)".
        AccountShortcutRow(
            icon = Icons.Default.Bookmark,
            iconTint = Color(0xFF8E24AA),
            title = "My List (${myList.size})",
            subtitle = "Open your saved movies & series page",
            onClick = onOpenMyListPage
        )

        AccountShortcutRow(
            icon = Icons.Default.History,
            iconTint = Color(0xFF00897B),
            title = "Continue Watching (${watchHistory.size})",
            subtitle = "Resume where you left off",
            onClick = onOpenContinueWatchingPage
        )

        // The QR linking row appears only on non-TV devices that have either a signed-in user or a
        // non-blank guest pass. With neither, the row is left out.
        if (!isTv && (state.user != null || state.guestPass.isNotBlank())) {
            AccountShortcutRow(
                icon = Icons.Default.QrCodeScanner,
                iconTint = Color(0xFFE65100),
                title = "Link TV App (Scan QR)",
                subtitle = "Scan QR code on your Android TV to log in instantly",
                onClick = onOpenMobileQrScanner
            )
        }

        // Downloads are offered only on non-TV devices, whatever the sign-in state.
        if (!isTv) {
            AccountShortcutRow(
                icon = Icons.Default.Download,
                iconTint = Color(0xFF0071EB),
                title = "Downloads ($downloadsCount)",
                subtitle = "Watch your downloaded movies & series offline",
                onClick = onOpenDownloads
            )
        }

        // Tapping this row calls onRefreshAccount instead of opening a page, so the caller decides
        // what gets synced.
        AccountShortcutRow(
            icon = Icons.Default.Notifications,
            iconTint = Color(0xFF444444),
            title = "Notifications & Admin Sync",
            subtitle = "Sync announcements, popups & subscription status",
            onClick = onRefreshAccount
        )
    }
}
