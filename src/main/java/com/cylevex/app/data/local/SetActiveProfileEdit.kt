/*
 * Stores the given profile id as the active profile inside an open preferences edit.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setActiveProfileEdit(prefs: MutablePreferences, profileId: String) {
    prefs[ClickSubPreferences.KEY_ACTIVE_PROFILE] = profileId
}
