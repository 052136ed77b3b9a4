/*
 * One season's number and episode count, with an episode list that defaults to empty.
 */
package com.cylevex.app.data.model

data class SeasonInfo(
    val seasonNumber: Int,
    val episodeCount: Int,
    val episodes: List<EpisodeInfo> = emptyList()
)
