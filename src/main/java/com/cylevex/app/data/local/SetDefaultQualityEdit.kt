/*
 * Stores the default quality string unchanged in an open preferences edit.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setDefaultQualityEdit(prefs: MutablePreferences, quality: String) {
    prefs[ClickSubPreferences.KEY_DEFAULT_QUALITY] = quality
}
