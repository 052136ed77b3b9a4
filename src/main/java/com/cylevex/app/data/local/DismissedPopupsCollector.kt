/*
 * Decodes the dismissed-popup JSON in each Preferences snapshot with the Gson held by
 * ClickSubPreferences and forwards exactly one set per snapshot downstream.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the set of dismissed popup ids stored as JSON; missing or unparsable data yields an empty set.
 */
internal class DismissedPopupsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val preferences: ClickSubPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_CS_POPUPS_DISMISSED]
        val dismissed =
            if (json == null) {
                emptySet()
            } else {
                // Any exception thrown while parsing, such as for malformed input like "[1,",
                // becomes an empty set rather than ending the collecting coroutine.
                kotlin.runCatching {
                        // Gson returns null for the JSON literal null, so the elvis supplies an
                        // empty set instead.
                        preferences.gson.fromJson<Set<String>>(
                            json,
                            object : TypeToken<Set<String>>() {}.type,
                        ) ?: emptySet()
                    }
                    .getOrElse { emptySet() }
            }
        // This emits on every snapshot, even when the decoded set is unchanged.
        collector.emit(dismissed)
    }
}
