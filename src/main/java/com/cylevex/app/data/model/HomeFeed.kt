/*
 * Bundles hero media items with titled item sections into one home feed.
 */
package com.cylevex.app.data.model

data class HomeFeed(
    val heroItems: List<MediaItem>,
    val sections: List<HomeSection>
)
