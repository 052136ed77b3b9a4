/*
 * Searches for the bracketed term "[Bengali]" with 0 and returns an empty list on failure.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaSearchBd(): List<MediaItem> =
    search("[Bengali]", 0).getOrElse { emptyList() }
