/*
 * Rewrites the JSON watch history inside an open preferences edit, parsing and re-serialising it
 * with the owner's Gson instance.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.cylevex.app.data.model.WatchProgress
import com.google.gson.reflect.TypeToken

// Moves the entry for this subject to the front of the history and keeps the 25 most recent.
internal suspend fun saveWatchProgressEdit(
    prefs: MutablePreferences,
    progress: WatchProgress,
    owner: ClickSubPreferences,
) {
    // A missing key or unparseable JSON both start an empty list, so a corrupt history is
    // overwritten instead of failing the edit.
    val list = prefs[ClickSubPreferences.KEY_WATCH_HISTORY]?.let { raw ->
        runCatching {
            val type = object : TypeToken<List<WatchProgress>>() {}.type
            owner.gson.fromJson<List<WatchProgress>>(raw, type)
        }.getOrNull()?.toMutableList()
    } ?: mutableListOf()
    list.removeAll { it.subjectId == progress.subjectId }
    // The stored timestamp is always the save time, never the caller's value.
    list.add(0, progress.copy(updatedAt = System.currentTimeMillis()))
    prefs[ClickSubPreferences.KEY_WATCH_HISTORY] = owner.gson.toJson(list.take(25))
}
