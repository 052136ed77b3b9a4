/*
 * Maps a Preferences flow to the preferred subtitle language; each collect routes upstream
 * snapshots through its own PreferredSubLangCollector for that collector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredSubLangFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PreferredSubLangCollector(collector))
    }
}
