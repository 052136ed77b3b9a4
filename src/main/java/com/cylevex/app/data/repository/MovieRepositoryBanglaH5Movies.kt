/*
 * Asks the shared H5 filter for a page of twenty Bengali recommended items with genre 2.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

internal suspend fun MovieRepository.fetchBanglaH5Movies(): List<MediaItem> =
    fetchH5Filter(genre = 2, tabType = "RECOMMEND", country = "Bengali", perPage = 20)
