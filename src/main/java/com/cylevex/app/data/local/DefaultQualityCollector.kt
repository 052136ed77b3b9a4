/*
 * Emits the stored default quality for every Preferences snapshot, falling back to "1080p"
 * whenever no value has been saved.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultQualityCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_DEFAULT_QUALITY] ?: "1080p")
    }
}
