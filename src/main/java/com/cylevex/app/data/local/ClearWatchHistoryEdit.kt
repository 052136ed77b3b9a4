/*
 * Clears watch history by storing an empty JSON array under its key instead of removing the key.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.clearWatchHistory] inside `edit`. */
internal suspend fun clearWatchHistoryEdit(prefs: MutablePreferences) {
    prefs[ClickSubPreferences.KEY_WATCH_HISTORY] = "[]"
}
