/*
 * Immutable data class for one device entry, compared field by field.
 */
package com.cylevex.app.data.model

/**
 * Only id, device and client are required; ip and lastUsed default to empty strings and current to
 * false.
 */
data class ClickSubDevice(
    val id: String,
    val device: String,
    val client: String,
    val ip: String = "",
    val lastUsed: String = "",
    val current: Boolean = false
)
