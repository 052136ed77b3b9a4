/*
 * Episode record; an omitted title becomes "Episode N", so episodeNumber 3 yields Episode 3.
 */
package com.cylevex.app.data.model

data class EpisodeInfo(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String = "Episode $episodeNumber",
    val overview: String = "",
    val thumbnailUrl: String = "",
    val duration: String = ""
)
