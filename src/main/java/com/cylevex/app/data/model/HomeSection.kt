/*
 * Titled list of media items; the isTopTen flag defaults to false unless set.
 */
package com.cylevex.app.data.model

data class HomeSection(
    val title: String,
    val items: List<MediaItem>,
    val isTopTen: Boolean = false
)
