/*
 * Clears recent searches by storing an empty JSON array, which addRecentSearchEdit reads as an
 * empty list.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.clearRecentSearches] inside `edit`. */
internal suspend fun clearRecentSearchesEdit(prefs: MutablePreferences) {
    prefs[ClickSubPreferences.KEY_RECENT_SEARCHES] = "[]"
}
