/*
 * Summary record of one title, carrying the fields a list entry needs and deriving which image to
 * show.
 */
package com.cylevex.app.data.model

/**
 * Only subjectId and title are required; other fields default to empty strings, empty lists or
 * MOVIE.
 */
data class MediaItem(
    val subjectId: String,
    val title: String,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val rating: String = "",
    val year: String = "",
    val mediaType: MediaType = MediaType.MOVIE,
    val genres: List<String> = emptyList(),
    val description: String = "",
    val detailPath: String = ""
) {
    /** Best image for an "icon" (poster first, fallback banner). */
    val displayImage: String
        get() = posterUrl.ifBlank { backdropUrl }

    /** Best image for a "banner" (banner first, fallback poster). */
    val displayBanner: String
        get() = backdropUrl.ifBlank { posterUrl }
}
