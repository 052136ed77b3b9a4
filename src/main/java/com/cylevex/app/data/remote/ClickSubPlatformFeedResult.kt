/*
 * One page of a platform's (or the browse) feed, with the platform's header fields.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.MediaItem

data class ClickSubPlatformFeedResult(
    val platformName: String,
    val platformPoster: String,
    val platformDescription: String,
    val items: List<MediaItem>,
    val total: Int,
    val hasMore: Boolean,
    val nextPage: Int,
)
