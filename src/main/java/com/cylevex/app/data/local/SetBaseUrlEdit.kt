/*
 * Writes the caller's base URL string unchanged into an open preferences edit.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setBaseUrlEdit(prefs: MutablePreferences, normalized: String) {
    prefs[ClickSubPreferences.KEY_BASE_URL] = normalized
}
