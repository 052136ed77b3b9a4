/*
 * Renders the account settings section of a lazy list as one column of rows. Two rows open
 * selection sheets by setting MutableState flags that the caller owns. Toggle rows report changes
 * through callbacks. A history row clears watch history. The support, policy and about rows are
 * built from the account config. Every value is captured when the object is built, so new settings
 * appear only when the caller passes a new instance. No row changes a setting itself: each one
 * hands off to a callback or a sheet flag that the caller watches.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.viewmodel.AccountUiState

/**
 * Holds the settings and callbacks at the time it is built. The two sheet flags are shared with
 * the caller, which shows the matching sheet while its flag is true.
 */
class AccountSettingsSection(
    private val defaultQuality: String,
    private val preferredSubLang: String,
    private val autoPlayNext: Boolean,
    private val onAutoPlayToggle: (Boolean) -> Unit,
    private val isTv: Boolean,
    private val wifiOnlyDownload: Boolean,
    private val onWifiOnlyToggle: (Boolean) -> Unit,
    private val watchHistory: List<WatchProgress>,
    private val onClearHistory: () -> Unit,
    private val accountState: AccountUiState,
    private val openExternalUrl: (String) -> Unit,
    private val showQualitySheet: MutableState<Boolean>,
    private val showSubLangSheet: MutableState<Boolean>
) {
    /**
     * The operator invoke lets a LazyColumn item call the instance like a composable. The scope
     * argument is not read.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // Vertical padding is zero and rows are 2dp apart, so any space above or below the section
    // comes from the list around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The click only sets the flag to true. Setting it back to false when the sheet closes is
        // up to whoever observes it.
        AccountSettingRow(
            icon = Icons.Filled.HighQuality,
            title = "Video Streaming Quality",
            subtitle = "Preferred resolution: ${defaultQuality}",
            onClick = { showQualitySheet.value = true }
        )

        // The subtitle shows the preferredSubLang string exactly as it was passed in, with no
        // formatting or fallback.
        AccountSettingRow(
            icon = Icons.Filled.Subtitles,
            title = "Preferred Subtitle Language",
            subtitle = preferredSubLang,
            onClick = { showSubLangSheet.value = true }
        )

        // checked is the value captured at construction. After onAutoPlayToggle runs, the switch
        // shows the new state only once the caller supplies an instance with the updated value.
        AccountToggleRow(
            icon = Icons.Filled.CheckCircle,
            title = "Auto-Play Next Episode",
            subtitle = "Automatically start the next episode",
            checked = autoPlayNext,
            onCheckedChange = onAutoPlayToggle
        )

        // The row is not shown when isTv is true, so onWifiOnlyToggle can never fire on TV.
        if (!isTv) {
            AccountToggleRow(
                icon = Icons.Filled.Wifi,
                title = "Wi-Fi Only Downloads",
                subtitle = "Save mobile data when downloading offline",
                checked = wifiOnlyDownload,
                onCheckedChange = onWifiOnlyToggle
            )
        }

        // History Management
        AccountSettingRow(
            icon = Icons.Filled.DeleteSweep,
            title = "Clear Watch History",
            subtitle = "${watchHistory.size} titles in Continue Watching",
            onClick = onClearHistory
        )

        // Direct Support & Policies
        val supportUrl = accountState.config.supportUrl.ifBlank { "সরাসরি হোয়াটসঅ্যাপে যোগাযোগ করুন" }
        // When supportUrl is blank, the subtitle shows a fixed message and the click opens a
        // built-in default chat link. When supportUrl is set, the subtitle shows it and the click
        // opens it.
        AccountSettingRow(
            icon = Icons.Filled.SupportAgent,
            title = "WhatsApp Support (হোয়াটসঅ্যাপ সাপোর্ট)",
            subtitle = supportUrl,
            onClick = { 
                val waUrl = accountState.config.supportUrl.ifBlank { "https://wa.me/?text=Hello%20ClickSub%20Support" }
                openExternalUrl(waUrl) 
            }
        )

        // The privacy and terms rows appear only when their URL is not blank, so these rows never
        // pass an empty address to openExternalUrl.
        if (accountState.config.privacyUrl.isNotBlank()) {
            AccountSettingRow(
                icon = Icons.Filled.Info,
                title = "Privacy Policy",
                subtitle = "View ClickSub privacy policy",
                onClick = { openExternalUrl(accountState.config.privacyUrl) }
            )
        }

        if (accountState.config.termsUrl.isNotBlank()) {
            AccountSettingRow(
                icon = Icons.Filled.Info,
                title = "Terms of Service",
                subtitle = "View ClickSub terms",
                onClick = { openExternalUrl(accountState.config.termsUrl) }
            )
        }

        // About & Version
        AccountSettingRow(
            icon = Icons.Filled.Info,
            title = "About ClickSub",
            subtitle = "Version 2.0.0 • ${accountState.config.siteName} OTT",
            onClick = { }
        )
    }
    }
}
