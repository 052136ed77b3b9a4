/*
 * Holds the full record for one movie or series, including dubs, seasons and related titles, and
 * can reduce itself to the lighter MediaItem summary.
 */
package com.cylevex.app.data.model

data class MediaDetail(
    val subjectId: String,
    val title: String,
    val description: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val rating: String = "",
    val year: String = "",
    val runtime: String = "",
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val audioDubs: List<String> = emptyList(),
    val dubs: List<DubTrack> = emptyList(),
    val seasons: List<SeasonInfo> = emptyList(),
    val related: List<MediaItem> = emptyList(),
    val mediaType: MediaType = MediaType.MOVIE,
    val detailPath: String = ""
) {
    /**
     * Copies only the summary fields, so detailPath is not carried over and the resulting
     * MediaItem keeps its default empty detailPath.
     */
    fun toMediaItem(): MediaItem = MediaItem(
        subjectId = subjectId,
        title = title,
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        rating = rating,
        year = year,
        mediaType = mediaType,
        genres = genres,
        description = description
    )
}
