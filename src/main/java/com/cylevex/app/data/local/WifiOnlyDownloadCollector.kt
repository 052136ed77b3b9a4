/*
 * Emits the Wi-Fi-only download flag from each snapshot; a missing key reads as false, so
 * downloads are unrestricted by default.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WifiOnlyDownloadCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_WIFI_ONLY_DOWNLOAD] ?: false)
    }
}
