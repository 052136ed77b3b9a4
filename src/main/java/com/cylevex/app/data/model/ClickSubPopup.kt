/*
 * Immutable data class for a popup message that carries an id and a version string.
 */
package com.cylevex.app.data.model

/**
 * When omitted, url is an empty string and buttonText is "Open".
 */
data class ClickSubPopup(
    val id: String,
    val version: String,
    val title: String,
    val message: String,
    val url: String = "",
    val buttonText: String = "Open"
)
