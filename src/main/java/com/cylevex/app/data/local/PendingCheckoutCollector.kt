/*
 * Emits the KEY_CS_PENDING_CHECKOUT flag for every Preferences snapshot, one output per input, and
 * treats an absent key as false.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

class PendingCheckoutCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val b = value[ClickSubPreferences.KEY_CS_PENDING_CHECKOUT] ?: false
        collector.emit(b)
    }
}
