package com.cylevex.app.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.ClickSubApp
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** filteredHomeFeed on a feed put straight into the home state, so no server is involved. */
@RunWith(RobolectricTestRunner::class)
class HomeFilterTest {

    private val movie = MediaItem("m1", "Storm Road", mediaType = MediaType.MOVIE, genres = listOf("Action & Adventure"))
    private val series = MediaItem("s1", "Harbour Lights", mediaType = MediaType.TV_SERIES, genres = listOf("Drama"))
    private val dub = MediaItem("b1", "Night Train (Bangla Dub)", mediaType = MediaType.TV_SERIES, genres = listOf("Thriller"))

    @Suppress("UNCHECKED_CAST")
    private fun viewModelWith(feed: HomeFeed): MainViewModel {
        val vm = MainViewModel(ApplicationProvider.getApplicationContext<ClickSubApp>())
        val field = MainViewModel::class.java.getDeclaredField("_homeState").apply { isAccessible = true }
        val state = field.get(vm) as MutableStateFlow<HomeUiState>
        state.value = HomeUiState(isLoading = false, feed = feed)
        return vm
    }

    private fun HomeFeed.ids() = heroItems.map { it.subjectId } to sections.map { s -> s.title to s.items.map { it.subjectId } }

    @Test
    fun filteredHomeFeed() {
        val feed = HomeFeed(
            heroItems = listOf(series, dub),
            sections = listOf(
                HomeSection(title = "Mixed", items = listOf(movie, series, dub)),
                HomeSection(title = "Shows", items = listOf(series)),
            ),
        )
        val vm = viewModelWith(feed)

        // ALL keeps the feed as it is.
        assertEquals(feed.ids(), vm.filteredHomeFeed().ids())

        // A type filter keeps matching items, drops empty sections, and keeps every hero item
        // when none matches.
        vm.setHomeFilter(HomeFilter.MOVIES)
        assertEquals(listOf("s1", "b1") to listOf("Mixed" to listOf("m1")), vm.filteredHomeFeed().ids())
        vm.setHomeFilter(HomeFilter.TV_SHOWS)
        assertEquals(listOf("s1", "b1") to listOf("Mixed" to listOf("s1", "b1"), "Shows" to listOf("s1")), vm.filteredHomeFeed().ids())

        // Bangla dub goes by title.
        vm.setHomeFilter(HomeFilter.BANGLA_DUB)
        assertEquals(listOf("b1") to listOf("Mixed" to listOf("b1")), vm.filteredHomeFeed().ids())

        // A category is a case-insensitive part of a genre, on top of the filter.
        vm.setHomeFilter(HomeFilter.ALL)
        vm.setCategoryFilter("action")
        assertEquals(listOf("s1", "b1") to listOf("Mixed" to listOf("m1")), vm.filteredHomeFeed().ids())

        // A new filter clears the category.
        vm.setHomeFilter(HomeFilter.INDIAN)
        assertEquals(null, vm.homeState.value.selectedCategory)
        assertEquals(feed.ids(), vm.filteredHomeFeed().ids())
    }
}
