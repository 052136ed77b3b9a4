/*
 * Stores the Wi-Fi-only download flag in an open preferences edit, with no read needed first.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setWifiOnlyDownloadEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[ClickSubPreferences.KEY_WIFI_ONLY_DOWNLOAD] = enabled
}
