/*
 * Immutable snapshot of live TV screen state; option lists start with only "All", matching the
 * default selected country and category.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.LiveChannel

/**
 * isLoading starts true, so the screen shows loading until the first loadLiveTv finishes either
 * way.
 */
data class LiveTvUiState(
    val isLoading: Boolean = true,
    val allChannels: List<LiveChannel> = emptyList(),
    val countries: List<String> = listOf("All"),
    val categories: List<String> = listOf("All"),
    val searchQuery: String = "",
    val selectedCountry: String = "All",
    val selectedCategory: String = "All",
    val error: String? = null
)
