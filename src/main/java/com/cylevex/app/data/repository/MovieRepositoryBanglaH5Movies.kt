/*
 * Asks the shared H5 filter for a page of twenty Bengali recommended items from tab 2.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaH5Movies(): List<MediaItem> =
    fetchH5Filter(tabId = 2, sort = "RECOMMEND", language = "Bengali", perPage = 20)
