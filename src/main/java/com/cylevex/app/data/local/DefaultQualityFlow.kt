/*
 * Maps a Preferences flow to the default playback quality string; each collect wraps the
 * downstream collector in its own DefaultQualityCollector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultQualityFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DefaultQualityCollector(collector))
    }
}
