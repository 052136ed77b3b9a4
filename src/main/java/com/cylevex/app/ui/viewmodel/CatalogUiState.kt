/*
 * Snapshot of the catalog screen: home feed, chosen genre ("ALL" by default), loading flag and
 * error.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.HomeFeed

data class CatalogUiState(
    val isLoading: Boolean = false,
    val feed: HomeFeed = HomeFeed(emptyList(), emptyList()),
    val selectedGenre: String = "ALL",
    val error: String? = null
)
