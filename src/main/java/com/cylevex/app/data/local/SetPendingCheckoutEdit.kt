/*
 * Stores the pending-checkout flag in an open preferences edit, overwriting any earlier value.
 */
package com.cylevex.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setPendingCheckoutEdit(prefs: MutablePreferences, pending: Boolean) {
    prefs[ClickSubPreferences.KEY_CS_PENDING_CHECKOUT] = pending
}
