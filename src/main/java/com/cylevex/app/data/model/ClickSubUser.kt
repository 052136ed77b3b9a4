/*
 * Holds a user's profile and plan fields as strings that all default to empty.
 */
package com.cylevex.app.data.model

data class ClickSubUser(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val avatar: String = "",
    val plan: String = "",
    val expires: String = "",
    val daysLeft: String = "",
    val status: String = "",
    val accessSummary: String = "",
) {
    /**
     * True when either id or email is non-blank, so a default-constructed user counts as signed
     * out.
     */
    val isSignedIn: Boolean get() = id.isNotBlank() || email.isNotBlank()
}
