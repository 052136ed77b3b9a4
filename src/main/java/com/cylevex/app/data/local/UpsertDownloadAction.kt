/*
 * Replaces one entry in the stored downloads list during a preferences edit: invoke decodes the
 * JSON under KEY_DOWNLOADS with the shared Gson, drops matching entries, puts the item first and
 * writes the list back.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.cylevex.app.data.model.DownloadedItem
import com.google.gson.reflect.TypeToken

/**
 * Upserts one [DownloadedItem] into the serialized downloads list
 * stored in DataStore. Removes any existing entry with the same downloadId or
 * (subjectId + season + episode) before inserting at position 0.
 */
internal class UpsertDownloadAction(
    private val item: DownloadedItem,
    private val preferences: ClickSubPreferences,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val json = prefs[ClickSubPreferences.KEY_DOWNLOADS]
        // Unreadable or missing JSON falls back to an empty list.
        val current: MutableList<DownloadedItem> = json?.let {
            runCatching {
                preferences.gson.fromJson<List<DownloadedItem>>(it, object : TypeToken<List<DownloadedItem>>() {}.type)
            }.getOrNull()?.toMutableList()
        } ?: mutableListOf()
        // An entry matches on downloadId alone, or on the same subjectId, season and episode
        // together, so one call can remove several entries.
        current.removeAll { existing ->
            existing.downloadId == item.downloadId ||
                (existing.subjectId == item.subjectId &&
                    existing.season == item.season &&
                    existing.episode == item.episode)
        }
        // Upserting C into [A, B] gives [C, A, B].
        current.add(0, item)
        prefs[ClickSubPreferences.KEY_DOWNLOADS] = preferences.gson.toJson(current)
    }
}
