/*
 * Result of a sign-in or registration: the session token, the guest pass, the user and the
 * server's message.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.ClickSubUser

data class ClickSubAuthResult(
    val token: String,
    val guestPass: String,
    val user: ClickSubUser,
    val message: String,
)
