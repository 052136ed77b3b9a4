/*
 * Records whether the next item plays automatically, inside an open preferences edit.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setAutoPlayNextEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[ClickSubPreferences.KEY_AUTO_PLAY_NEXT] = enabled
}
