/*
 * Describes one caption file by language, code, URL and format; code defaults to en and format to
 * srt.
 */
package com.cylevex.app.data.model

data class SubtitleTrack(
    val language: String,                 // "English"
    val code: String = "en",
    val url: String,
    val format: String = "srt"            // srt, vtt, ass
)
