/*
 * Emits the KEY_CS_TOKEN string for every Preferences snapshot, one output per input even when
 * unchanged, and uses an empty string when the key is absent.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClickSubTokenCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_CS_TOKEN] ?: "")
    }
}
