/*
 * Adapts a Preferences flow into a String flow. Every collect re-subscribes upstream and maps each
 * snapshot through ClickSubPassCollector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClickSubPassFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(ClickSubPassCollector(collector))
    }
}
