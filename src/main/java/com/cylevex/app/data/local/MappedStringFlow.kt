/*
 * Turns a stream of preference snapshots into a stream of strings by collecting the source through
 * a BaseUrlCollector that wraps the caller's collector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits a string value derived from each [Preferences] snapshot of [source]. */
class MappedStringFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(BaseUrlCollector(collector))
    }
}
