/*
 * Exposes the Wi-Fi-only download setting as a Boolean flow; every collect wraps the downstream
 * collector in a fresh WifiOnlyDownloadCollector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WifiOnlyDownloadFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WifiOnlyDownloadCollector(collector))
    }
}
