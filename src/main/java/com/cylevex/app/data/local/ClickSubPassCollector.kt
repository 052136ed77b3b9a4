/*
 * Emits the KEY_CS_PASS string for every Preferences snapshot, one output per input, and
 * substitutes an empty string when the key is absent.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClickSubPassCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[ClickSubPreferences.KEY_CS_PASS] ?: ""
        collector.emit(s)
    }
}
