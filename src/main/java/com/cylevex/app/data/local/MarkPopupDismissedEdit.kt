/*
 * Adds a popup key to the stored JSON set of dismissed keys. Because it is a set, adding a key
 * that is already present changes nothing.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.markPopupDismissed] inside `edit`. */
internal suspend fun markPopupDismissedEdit(prefs: MutablePreferences, key: String, preferences: ClickSubPreferences) {
    // If the JSON is missing or can't be parsed, an empty set is used.
    val current = prefs[ClickSubPreferences.KEY_CS_POPUPS_DISMISSED]
        ?.let { runCatching { preferences.gson.fromJson<Set<String>>(it, MarkPopupDismissedType().type).toMutableSet() }.getOrNull() }
        ?: mutableSetOf()
    current.add(key)
    prefs[ClickSubPreferences.KEY_CS_POPUPS_DISMISSED] = preferences.gson.toJson(current)
}
