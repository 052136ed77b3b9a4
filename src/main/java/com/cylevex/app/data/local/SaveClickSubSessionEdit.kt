/*
 * Stores only the session fields that are non-null. For each null argument, the value already
 * stored stays as it was, so a partial update keeps the older data.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.cylevex.app.data.model.ClickSubUser

/** Body of [ClickSubPreferences.saveClickSubSession] inside `edit`. */
internal suspend fun saveClickSubSessionEdit(prefs: MutablePreferences, token: String?, pass: String?, passExpires: String?, user: ClickSubUser?, preferences: ClickSubPreferences) {
    token?.let { prefs[ClickSubPreferences.KEY_CS_TOKEN] = it }
    pass?.let { prefs[ClickSubPreferences.KEY_CS_PASS] = it }
    passExpires?.let { prefs[ClickSubPreferences.KEY_CS_PASS_EXPIRES] = it }
    // The user object is saved as Gson JSON text, because preference values are plain types.
    user?.let { prefs[ClickSubPreferences.KEY_CS_USER] = preferences.gson.toJson(it) }
}
