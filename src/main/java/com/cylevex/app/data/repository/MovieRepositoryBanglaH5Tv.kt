/*
 * Asks the shared H5 filter for a page of twenty Bengali recommended items from tab 5.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaH5Tv(): List<MediaItem> =
    fetchH5Filter(tabId = 5, sort = "RECOMMEND", language = "Bengali", perPage = 20)
