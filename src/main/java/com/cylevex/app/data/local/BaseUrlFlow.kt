/*
 * A cold flow of the base URL: each collect subscribes upstream and maps every preferences
 * emission through BaseUrlCollector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(BaseUrlCollector(collector))
    }
}
