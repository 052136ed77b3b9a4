/*
 * Reads the downloads entry of each preference snapshot, decodes it and passes the list
 * downstream, so every snapshot produces exactly one emission.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.DownloadedItem
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

/** Decodes the stored downloads JSON; a missing or malformed value yields an empty list. */
class DownloadsFlowCollector(
    private val downstream: FlowCollector<List<DownloadedItem>>,
    private val preferences: ClickSubPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_DOWNLOADS]
        val list =
            if (json == null) {
                emptyList()
            } else {
                // Any exception thrown while parsing, such as JSON that does not match the item
                // shape, becomes an empty list. When Gson returns null, for example for the text
                // null, the result is also an empty list.
                runCatching {
                    // The anonymous TypeToken subclass keeps the element type DownloadedItem at
                    // runtime, so Gson builds DownloadedItem objects instead of generic maps.
                    val type =
                        object : TypeToken<List<DownloadedItem>>() {}.type
                    preferences.gson.fromJson<List<DownloadedItem>>(json, type) ?: emptyList()
                }.getOrDefault(emptyList())
            }
        downstream.emit(list)
    }
}
