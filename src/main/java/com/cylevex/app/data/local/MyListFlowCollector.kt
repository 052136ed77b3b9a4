/*
 * Decodes the "my list" entry from each preference snapshot and forwards exactly one list per
 * snapshot.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.MediaItem
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

/** Decodes the stored "my list" JSON; a missing or malformed value yields an empty list. */
class MyListFlowCollector(
    private val downstream: FlowCollector<List<MediaItem>>,
    private val preferences: ClickSubPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_MY_LIST]
        val list =
            if (json == null) {
                emptyList()
            } else {
                // Parse failures are caught here, and a null result from Gson is also turned into
                // an empty list, so collectors never receive null.
                runCatching {
                    val type =
                        object : TypeToken<List<MediaItem>>() {}.type
                    preferences.gson.fromJson<List<MediaItem>>(json, type) ?: emptyList()
                }.getOrDefault(emptyList())
            }
        downstream.emit(list)
    }
}
