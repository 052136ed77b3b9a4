/*
 * Adapts a Preferences flow into a Boolean flow; every collect call wraps the downstream collector
 * in a PendingCheckoutCollector and collects upstream through it.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesBooleanFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PendingCheckoutCollector(collector))
    }
}
