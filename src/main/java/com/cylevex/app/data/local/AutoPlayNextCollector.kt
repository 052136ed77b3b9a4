/*
 * Emits the auto-play-next flag from each snapshot; an unset key reads as true, so the setting is
 * on by default.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoPlayNextCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ClickSubPreferences.KEY_AUTO_PLAY_NEXT] ?: true)
    }
}
