/*
 * Forwards the active profile from each Preferences snapshot, emitting "main" when the key is
 * absent, so downstream never receives null.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_ACTIVE_PROFILE] ?: "main")
    }
}
