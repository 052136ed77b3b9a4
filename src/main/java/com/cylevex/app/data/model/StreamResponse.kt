/*
 * Bundles a subject's stream sources, caption tracks and shared headers; every field except
 * subjectId defaults to empty.
 */
package com.cylevex.app.data.model

data class StreamResponse(
    val subjectId: String,
    val title: String = "",
    val streams: List<StreamSource> = emptyList(),
    val captions: List<SubtitleTrack> = emptyList(),
    val headers: Map<String, String> = emptyMap()  // Extra headers needed for this content
)
