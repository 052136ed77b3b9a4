/*
 * Snapshot of a media detail screen that starts out loading, with season 1 selected and no stream
 * being resolved.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaDetail

data class DetailUiState(
    val isLoading: Boolean = true,
    val detail: MediaDetail? = null,
    val error: String? = null,
    val selectedSeason: Int = 1,
    val isResolvingStream: Boolean = false
)
