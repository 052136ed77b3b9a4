/*
 * Asks the shared H5 filter for a page of twenty Bengali recommended items with genre 5.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaH5Tv(): List<MediaItem> =
    fetchH5Filter(genre = 5, tabType = "RECOMMEND", country = "Bengali", perPage = 20)
