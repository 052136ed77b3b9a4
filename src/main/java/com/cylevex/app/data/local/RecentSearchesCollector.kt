/*
 * Maps each Preferences snapshot to the recent-search list by reading the JSON string under
 * KEY_RECENT_SEARCHES and parsing it with the gson instance held by ClickSubPreferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken

/** Reads recent search list. */
class RecentSearchesCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<String>>,
    private val preferences: ClickSubPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_RECENT_SEARCHES]
        collector.emit(
            if (json == null) emptyList()
            else runCatching {
                // An anonymous TypeToken subclass keeps the generic List<String> type at runtime.
                // A parse exception or a null result from fromJson falls back to an empty list, so
                // the flow never fails here.
                val type = object : TypeToken<List<String>>() {}.type
                (preferences.gson.fromJson<List<String>>(json, type) ?: emptyList())
            }.getOrDefault(emptyList())
        )
    }
}
