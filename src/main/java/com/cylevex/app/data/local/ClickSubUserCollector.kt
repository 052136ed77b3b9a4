/*
 * Maps each Preferences snapshot to the stored ClickSubUser by deserializing the KEY_CS_USER JSON
 * with the gson instance held by ClickSubPreferences.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.cylevex.app.data.model.ClickSubUser

class ClickSubUserCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<ClickSubUser?>,
    private val preferences: ClickSubPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[ClickSubPreferences.KEY_CS_USER]
        // A missing key emits null. Any exception from fromJson also becomes null through
        // getOrNull, so bad stored JSON never ends the flow.
        collector.emit(
            if (json == null) null
            else runCatching { preferences.gson.fromJson(json, ClickSubUser::class.java) }.getOrNull()
        )
    }
}
