/*
 * Holds one immutable snapshot of the platform list and of the selected platform's paged content,
 * each with its own loading and error fields.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.ClickSubPlatform
import com.cylevex.app.data.model.MediaItem

/**
 * Defaults describe the empty start: no selection, page 1, hasMore false.
 */
data class PlatformsUiState(
    val isLoading: Boolean = false,
    val platforms: List<ClickSubPlatform> = emptyList(),
    val error: String? = null,
    val selectedPlatform: ClickSubPlatform? = null,
    val platformHeroItems: List<MediaItem> = emptyList(),
    val platformItems: List<MediaItem> = emptyList(),
    val platformTotal: Int = 0,
    val platformPage: Int = 1,
    val hasMore: Boolean = false,
    val isLoadingContent: Boolean = false,
    val isLoadingMore: Boolean = false,
    val contentError: String? = null
)
