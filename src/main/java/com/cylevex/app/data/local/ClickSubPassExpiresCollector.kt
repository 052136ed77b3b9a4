/*
 * Emits the raw KEY_CS_PASS_EXPIRES string for every Preferences snapshot without parsing it, and
 * uses an empty string when the key is absent.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClickSubPassExpiresCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[ClickSubPreferences.KEY_CS_PASS_EXPIRES] ?: ""
        collector.emit(s)
    }
}
