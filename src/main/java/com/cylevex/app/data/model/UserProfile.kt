package com.cylevex.app.data.model

/**
 * Local user profile model.
 */
data class UserProfile(
    val id: String,
    val name: String,             // display name
    val avatarColorHex: Long,     // background circle color
    val isKids: Boolean = false   // kids profile flag
)
