/*
 * Immutable data class for a platform entry; only uid and name are required.
 */
package com.cylevex.app.data.model

data class ClickSubPlatform(
    val uid: String,
    val name: String,
    val posterUrl: String = "",
    val count: String = "",
    val description: String = ""
)
