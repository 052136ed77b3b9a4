/*
 * Adds or removes a media item in the stored "my list" inside a DataStore edit. It reads, changes
 * and writes back the JSON in the same MutablePreferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.cylevex.app.data.model.MediaItem

/** Removes [item] from the stored "my list" if present, otherwise adds it at the front. */
internal fun ClickSubPreferences.toggleMyListEdit(
    prefs: MutablePreferences,
    item: MediaItem,
) {
    val json = prefs[ClickSubPreferences.KEY_MY_LIST]
    val current =
        json?.let { runCatching { gson.fromJson<List<MediaItem>?>(it, ToggleMyListTypeToken.type) }.getOrNull()?.toMutableList() }
            ?: mutableListOf()
    // Matching uses only subjectId and stops at the first match. From [A, B], toggling B gives
    // [A], and toggling C gives [C, A].
    val idx = current.indexOfFirst { it.subjectId == item.subjectId }
    if (idx >= 0) {
        current.removeAt(idx)
    } else {
        current.add(0, item)
    }
    prefs[ClickSubPreferences.KEY_MY_LIST] = gson.toJson(current)
}
