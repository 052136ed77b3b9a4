package com.cylevex.app.data.model

/**
 * Watch history + resume position.
 */
data class WatchProgress(
    val subjectId: String,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String = "",
    val mediaType: MediaType = MediaType.MOVIE,
    val season: Int = 0,
    val episode: Int = 0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /** 0f–1f progress fraction for progress bar rendering */
    val progressFraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
