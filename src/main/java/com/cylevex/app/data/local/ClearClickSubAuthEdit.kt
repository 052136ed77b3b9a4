/*
 * Signs out by removing the stored token and user. The pass, pass-expiry and device-id keys are
 * left as they are.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Body of [ClickSubPreferences.clearClickSubAuth] inside `edit`. */
internal suspend fun clearClickSubAuthEdit(prefs: MutablePreferences) {
    prefs.remove(ClickSubPreferences.KEY_CS_TOKEN)
    prefs.remove(ClickSubPreferences.KEY_CS_USER)
    // Drop the pending-checkout flag too.
    prefs[ClickSubPreferences.KEY_CS_PENDING_CHECKOUT] = false
}
