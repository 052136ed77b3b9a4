/*
 * Moves a search term to the front of the stored JSON list. Matches that differ only in case are
 * dropped, and at most ten entries are kept.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.addRecentSearch] inside `edit`. */
internal suspend fun addRecentSearchEdit(prefs: MutablePreferences, clean: String, preferences: ClickSubPreferences) {
    // If the JSON is missing or can't be parsed, an empty list is used instead of throwing.
    val current = prefs[ClickSubPreferences.KEY_RECENT_SEARCHES]
        ?.let { runCatching { preferences.gson.fromJson<List<String>>(it, AddRecentSearchType().type).toMutableList() }.getOrNull() }
        ?: mutableListOf()
    current.removeAll { it.equals(clean, ignoreCase = true) }
    current.add(0, clean)
    // Example: adding "Dune" to ["dune","x"] stores ["Dune","x"].
    prefs[ClickSubPreferences.KEY_RECENT_SEARCHES] = preferences.gson.toJson(current.take(10))
}
