/*
 * Exposes the stored "my list" as a cold flow. Each collect call starts its own collection of the
 * source, and a MyListFlowCollector decodes every snapshot with the Gson instance from
 * preferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.MediaItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the "my list" items stored in each [Preferences] snapshot of [source]. */
class MyListFlow(
    private val source: Flow<Preferences>,
    private val preferences: ClickSubPreferences,
) : Flow<List<MediaItem>> {
    override suspend fun collect(collector: FlowCollector<List<MediaItem>>) {
        source.collect(
            MyListFlowCollector(
                downstream = collector,
                preferences = preferences,
            ),
        )
    }
}
