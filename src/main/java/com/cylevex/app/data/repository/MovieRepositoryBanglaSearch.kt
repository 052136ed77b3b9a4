/*
 * Searches for "Bengali" with 0 as the second argument and returns an empty list on failure.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaSearch(): List<MediaItem> =
    search("Bengali", 0).getOrElse { emptyList() }
