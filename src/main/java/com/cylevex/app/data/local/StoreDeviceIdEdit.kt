/*
 * Writes the given device id, replacing any value already stored under that key.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.getOrCreateDeviceId] inside `edit`. */
internal suspend fun storeDeviceIdEdit(prefs: MutablePreferences, created: String) {
    prefs[ClickSubPreferences.KEY_CS_DEVICE_ID] = created
}
