/*
 * Decodes the watch history entry from each preference snapshot and emits exactly one list
 * downstream per snapshot.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.WatchProgress
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

/** Decodes the stored watch history JSON; a missing or malformed value yields an empty list. */
class WatchHistoryFlowCollector(
    private val downstream: FlowCollector<List<WatchProgress>>,
    private val preferences: ClickSubPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_WATCH_HISTORY]
        val list =
            if (json == null) {
                emptyList()
            } else {
                // Exceptions thrown while parsing are caught and give an empty list. A null result
                // from fromJson is also replaced, so the emitted list is never null.
                runCatching {
                    val type =
                        object : TypeToken<List<WatchProgress>>() {}.type
                    preferences.gson.fromJson<List<WatchProgress>>(json, type) ?: emptyList()
                }.getOrDefault(emptyList())
            }
        downstream.emit(list)
    }
}
