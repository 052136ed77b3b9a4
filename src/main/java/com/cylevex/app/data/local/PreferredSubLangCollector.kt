/*
 * Emits the preferred subtitle language for every Preferences snapshot, substituting "English"
 * whenever the key has never been written.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredSubLangCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_PREFERRED_SUB_LANG] ?: "English")
    }
}
