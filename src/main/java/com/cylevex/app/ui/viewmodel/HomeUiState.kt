/*
 * Immutable snapshot of home screen state; change it by copying with new fields.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.HomeFeed

data class HomeUiState(
    val isLoading: Boolean = true,
    val feed: HomeFeed = HomeFeed(emptyList(), emptyList()),
    val error: String? = null,
    val isDemoMode: Boolean = false,
    val filter: HomeFilter = HomeFilter.ALL,
    val selectedCategory: String? = null,
    val selectedLanguage: String = "All"
)
