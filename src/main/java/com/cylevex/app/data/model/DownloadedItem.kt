/*
 * Records one downloaded or in-progress media item, with its progress counters and local location.
 */
package com.cylevex.app.data.model

/**
 * downloadId defaults to -1, and createdAt is read from the clock each time an instance is built
 * without one.
 */
data class DownloadedItem(
    val subjectId: String,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String = "",
    val mediaType: MediaType = MediaType.MOVIE,
    val season: Int = 0,
    val episode: Int = 0,
    val quality: String = "720p",
    val downloadId: Long = -1L,
    val localUri: String = "",
    val status: String = "DOWNLOADING",
    val progressPercent: Int = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
