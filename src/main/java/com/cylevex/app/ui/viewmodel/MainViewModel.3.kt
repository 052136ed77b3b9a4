package com.cylevex.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds four separate screen states (home, search, Bangla dub, Indian), each a private
 * MutableStateFlow exposed as a read-only StateFlow; every loader updates its state with copy, so
 * fields it does not touch keep their previous values.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MovieRepository(application)

    /**
     * Passed straight through from the repository; the MY_LIST filter reads its current value
     * rather than collecting it.
     */
    val myList: StateFlow<List<MediaItem>> = repository.myList

    // Data (StateFlows)
    private val _homeState = MutableStateFlow(HomeUiState())
    val homeState: StateFlow<HomeUiState> = _homeState

    private val _searchState = MutableStateFlow(SearchUiState())
    val searchState: StateFlow<SearchUiState> = _searchState

    private val _banglaDubState = MutableStateFlow(CatalogUiState())
    val banglaDubState: StateFlow<CatalogUiState> = _banglaDubState

    private val _indianState = MutableStateFlow(CatalogUiState())
    val indianState: StateFlow<CatalogUiState> = _indianState

    // Checks an item against the active home filter and, when given, a genre category.
    private fun filteredHomeFeedMatches(filter: HomeFilter, category: String?, item: MediaItem): Boolean {
        // INDIAN and PLATFORMS accept every item, so for them only the category check below can
        // reject anything.
        val typeOk = when (filter) {
            HomeFilter.ALL -> true
            HomeFilter.TV_SHOWS -> item.mediaType == MediaType.TV_SERIES
            HomeFilter.MOVIES -> item.mediaType == MediaType.MOVIE
            // Decided by title text, not mediaType: a title such as "Movie (Bangla Dub)" passes
            // whether it is a movie or a series.
            HomeFilter.BANGLA_DUB -> item.title.contains("Bengali", ignoreCase = true) ||
                item.title.contains("Bangla", ignoreCase = true)
            HomeFilter.INDIAN -> true
            HomeFilter.PLATFORMS -> true
            // Uses the list as it is at call time, building a fresh id list on each call; items
            // added to My List later are not re-checked until this runs again.
            HomeFilter.MY_LIST -> myList.value.map { it.subjectId }.contains(item.subjectId)
        }
        // A null category means no genre restriction; the match is a case-insensitive substring,
        // so "action" matches a genre "Action & Adventure".
        val catOk = if (category != null) {
            item.genres.any { it.contains(category, ignoreCase = true) }
        } else {
            true
        }
        return typeOk && catOk
    }

    private fun loadTrendingForSearch() {
        viewModelScope.launch {
            // Only success is handled: on failure trending keeps whatever it held before.
            repository.getTrending()
                .onSuccess { items ->
                    _searchState.value = _searchState.value.copy(trending = items)
                }
        }
    }

    // Bangla Dub Page
    fun loadBanglaDubsPage() {
        viewModelScope.launch {
            // The old error is cleared and isLoading set before the request, while the previous
            // feed stays in place until a new one arrives.
            _banglaDubState.value = _banglaDubState.value.copy(isLoading = true, errorMessage = null)
            repository.loadBanglaDubsPage()
                .onSuccess { feed ->
                    _banglaDubState.value = _banglaDubState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _banglaDubState.value = _banglaDubState.value.copy(
                        isLoading = false,
                        errorMessage = error.localizedMessage ?: "Failed to load Bangla Dubs"
                    )
                }
        }
    }

    // Indian Page
    fun loadIndianPage() {
        viewModelScope.launch {
            // Same steps as the Bangla dub loader, but against the Indian catalog state and with
            // its own fallback message.
            _indianState.value = _indianState.value.copy(isLoading = true, errorMessage = null)
            repository.loadIndianPage()
                .onSuccess { feed ->
                    _indianState.value = _indianState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _indianState.value = _indianState.value.copy(
                        isLoading = false,
                        errorMessage = error.localizedMessage ?: "Failed to load Indian content"
                    )
                }
        }
    }

    // Language filter
    fun selectLanguage(language: String) {
        viewModelScope.launch {
            // currentLanguage is recorded before loading, so it shows the chosen language even if
            // the request then fails and the old feed remains.
            _homeState.value = _homeState.value.copy(isLoading = true, errorMessage = null, currentLanguage = language)
            repository.loadByLanguage(language)
                .onSuccess { feed ->
                    _homeState.value = _homeState.value.copy(isLoading = false, feed = feed)
                }
                .onFailure { error ->
                    _homeState.value = _homeState.value.copy(
                        isLoading = false,
                        errorMessage = error.localizedMessage ?: "Failed to filter by $language"
                    )
                }
        }
    }
}
