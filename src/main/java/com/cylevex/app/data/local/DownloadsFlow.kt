/*
 * Exposes stored downloads as a cold flow. Each call to collect starts a new collection of the
 * source and sends every snapshot through a DownloadsFlowCollector, which decodes it with the Gson
 * instance from preferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.DownloadedItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the downloaded items stored in each [Preferences] snapshot of [source]. */
class DownloadsFlow(
    private val source: Flow<Preferences>,
    private val preferences: ClickSubPreferences,
) : Flow<List<DownloadedItem>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadedItem>>) {
        source.collect(
            DownloadsFlowCollector(
                downstream = collector,
                preferences = preferences,
            ),
        )
    }
}
