/*
 * Exposes the auto-play-next setting as a Boolean flow; each collect passes upstream snapshots
 * through a new AutoPlayNextCollector for that collector.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoPlayNextFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoPlayNextCollector(collector))
    }
}
