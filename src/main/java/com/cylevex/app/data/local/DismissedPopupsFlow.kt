/*
 * Turns a Preferences flow into a flow of dismissed popup id sets; each collect builds a fresh
 * DismissedPopupsCollector that shares the given ClickSubPreferences instance.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedPopupsFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: ClickSubPreferences,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(DismissedPopupsCollector(collector, preferences))
    }
}
