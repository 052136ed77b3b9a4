/*
 * A platform's hub: hero, popular, movies, series and latest rows built from its feeds.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.MediaItem

data class ClickSubPlatformHomeBundle(
    val platformName: String,
    val platformPoster: String,
    val heroItems: List<MediaItem>,
    val popularItems: List<MediaItem>,
    val movies: List<MediaItem>,
    val series: List<MediaItem>,
    val latestItems: List<MediaItem>,
    val hubTitlesCount: Int,
)
