/*
 * Turns a Preferences flow into a recent-search flow. Each collect call subscribes to upstream
 * once and passes every snapshot through RecentSearchesCollector to the caller's
 * collector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences

/** Reads recent search list. */
class RecentSearchesFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val preferences: ClickSubPreferences
) : kotlinx.coroutines.flow.Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        upstream.collect(RecentSearchesCollector(collector, preferences))
    }
}
