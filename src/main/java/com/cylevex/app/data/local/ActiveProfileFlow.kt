/*
 * Maps a Preferences flow to the active profile name; each collect routes upstream values through
 * a new ActiveProfileCollector for that downstream collector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ActiveProfileCollector(collector))
    }
}
