/*
 * Describes one playable URL at one quality, along with its format, human-readable size text and
 * origin label.
 */
package com.cylevex.app.data.model

/**
 * Headers and the nullable cookie apply to this URL alone, separate from the response-wide headers
 * in StreamResponse.
 */
data class StreamSource(
    val quality: String,                  // "1080p", "720p", "480p"
    val url: String,                       // stream url
    val format: String = "mp4",
    val size: String = "",                 // e.g. "2.1 GB"
    val sourceLabel: String = "Primary CDN",
    val headers: Map<String, String> = emptyMap(),   // HTTP headers needed for this URL (e.g. Referer)
    val cookie: String? = null             // Cookie string sent with this URL, if any
)
