/*
 * Exposes the stored watch history as a cold flow. Each collect call starts a new collection of
 * the source and sends every snapshot through a WatchHistoryFlowCollector, which uses the Gson
 * instance from preferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the watch history stored in each [Preferences] snapshot of [source]. */
class WatchHistoryFlow(
    private val source: Flow<Preferences>,
    private val preferences: ClickSubPreferences,
) : Flow<List<WatchProgress>> {
    override suspend fun collect(collector: FlowCollector<List<WatchProgress>>) {
        source.collect(
            WatchHistoryFlowCollector(
                downstream = collector,
                preferences = preferences,
            ),
        )
    }
}
