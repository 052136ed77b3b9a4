/*
 * Lets a collector of strings receive preferences snapshots, forwarding each snapshot's base URL
 * or a fixed default when none is stored.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.remote.ApiClient
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_BASE_URL] ?: ApiClient.DEFAULT_BASE_URL)
    }
}
