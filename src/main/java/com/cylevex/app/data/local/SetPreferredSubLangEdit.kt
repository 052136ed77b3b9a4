/*
 * Stores the lang string under the preferred-sub-lang key in an open preferences edit.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setPreferredSubLangEdit(prefs: MutablePreferences, lang: String) {
    prefs[ClickSubPreferences.KEY_PREFERRED_SUB_LANG] = lang
}
