/*
 * Adapts a Preferences flow into a nullable ClickSubUser flow. Each collect subscribes upstream
 * once and decodes every snapshot through ClickSubUserCollector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.ClickSubUser

class ClickSubUserFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val preferences: ClickSubPreferences
) : kotlinx.coroutines.flow.Flow<ClickSubUser?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ClickSubUser?>) {
        upstream.collect(ClickSubUserCollector(collector, preferences))
    }
}
