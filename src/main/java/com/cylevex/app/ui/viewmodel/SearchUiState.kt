/*
 * Holds a search screen snapshot: the query, a subject type filter, results, trending items and
 * load status.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaItem

data class SearchUiState(
    val query: String = "",
    val subjectTypeFilter: Int = 0,
    val isLoading: Boolean = false,
    val results: List<MediaItem> = emptyList(),
    val trending: List<MediaItem> = emptyList(),
    val error: String? = null
)
