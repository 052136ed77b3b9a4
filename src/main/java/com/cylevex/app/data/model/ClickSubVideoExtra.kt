/*
 * Carries per-video access and playback details; the defaults allow watching, with no resume point
 * and no parts.
 */
package com.cylevex.app.data.model

data class ClickSubVideoExtra(
    val canWatch: Boolean = true,
    val blockReason: String = "",
    val inList: Boolean = false,
    val cast: String = "",
    val channel: String = "",
    val version: String = "",
    val lang: String = "",
    val parts: List<Pair<Int, String>> = emptyList(),
    val resumeSec: Long = 0L,
)
