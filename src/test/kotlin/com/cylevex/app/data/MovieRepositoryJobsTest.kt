package com.cylevex.app.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.ClickSubApp
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.repository.DemoCatalog
import com.cylevex.app.data.repository.MovieRepository
import com.cylevex.app.ui.viewmodel.MainViewModel
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/**
 * The data layer's jobs through the stubs, with the catalog server setting pointed at them as the
 * app does: what the repository decides on top of the stubs' answers (sections, genre and language
 * filtering, stream lookup, channel mapping, the failure path).
 */
@RunWith(RobolectricTestRunner::class)
class MovieRepositoryJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<ClickSubApp>()

    private fun repository(): MovieRepository {
        val base = StubServers.start()
        runBlocking { app.preferences.setBaseUrl(base) }
        return MovieRepository()
    }

    private fun HomeFeed.ids() = sections.flatMap { s -> s.items.map { it.subjectId } }.toSet()

    private fun HomeFeed.section(title: String) = sections.single { it.title == title }

    @Test
    fun homeFeed() = runBlocking {
        val feed = repository().loadHomeFeed().getOrThrow()
        assertTrue(feed.section("Top 10 Trending Now").isTopTen)
        assertTrue(feed.section("Popular Movies").items.all { it.mediaType == MediaType.MOVIE })
        assertTrue(feed.section("Binge-Worthy TV Series").items.map { it.subjectId }.contains("2001"))
        assertTrue(feed.section("Binge-Worthy TV Series").items.all { it.mediaType == MediaType.TV_SERIES })
        // The web home's rows join under their own titles; genre rows gather at least three matches.
        assertTrue(feed.sections.any { it.title == "Dubbed in Bangla" })
        val action = feed.section("Action Hits").items
        assertTrue(action.size >= 3 && action.all { "Action" in it.genres })
        // Hero: items with a banner, highest rating first, eight at most.
        val ratings = feed.heroItems.map { it.rating.toDouble() }
        assertTrue(feed.heroItems.isNotEmpty() && feed.heroItems.size <= 8)
        assertEquals(ratings.sortedDescending(), ratings)
    }

    @Test
    fun catalogs() = runBlocking {
        val repo = repository()
        // Movies by genre: only movies of that genre, typed as movies.
        val comedy = repo.loadCatalogPage(isMovies = true, genre = "Comedy").getOrThrow()
        assertEquals(setOf("1006"), comedy.ids())
        val series = repo.loadCatalogPage(isMovies = false).getOrThrow()
        assertTrue("2001" in series.ids() && series.sections.single().items.all { it.mediaType == MediaType.TV_SERIES })
        // Bangla: the Bengali titles and dubs only.
        val bangla = repo.loadBanglaDubsPage().getOrThrow()
        assertEquals(setOf("1002", "1008", "2002"), bangla.ids())
        assertTrue(bangla.section("Top Bengali Hits").isTopTen)
        // Indian: Hindi and Tamil titles, the Tamil ones also as South Indian.
        val indian = repo.loadIndianPage().getOrThrow()
        assertEquals(setOf("1003", "1006", "1007"), indian.ids())
        assertEquals(listOf("1007"), indian.section("South Indian Blockbusters").items.map { it.subjectId })
    }

    @Test
    fun searchAndDetail() = runBlocking {
        val repo = repository()
        val found = repo.search("steel harbor").getOrThrow()
        assertEquals("1001", found.first().subjectId)
        assertTrue(found.map { it.subjectId }.containsAll(listOf("1002", "1003")))
        assertEquals(listOf("2001"), repo.search("signal", subjectType = 2).getOrThrow().map { it.subjectId }.take(1))

        val detail = repo.getDetail("2001").getOrThrow()
        assertEquals(MediaType.TV_SERIES, detail.mediaType)
        assertEquals(listOf(1 to 3, 2 to 2), detail.seasons.map { it.seasonNumber to it.episodes.size })
        assertTrue(detail.dubs.any { it.subjectId == "2002" })
        assertTrue(detail.related.isNotEmpty())
        val movie = repo.getDetail("1001").getOrThrow()
        assertEquals(MediaType.MOVIE, movie.mediaType)
        assertTrue(movie.seasons.isEmpty())
    }

    @Test
    fun streamLookup() = runBlocking {
        val repo = repository()
        // A movie: the web play mirror answers first; its captions come from the stream captions.
        val movie = repo.getStream("1001", 0, 0).getOrThrow()
        assertEquals(listOf("720p", "480p"), movie.streams.map { it.quality })
        assertTrue(movie.streams.all { it.sourceLabel == "Web CDN MP4" && it.url.contains("/media/1001/") })
        assertEquals(setOf("en", "bn"), movie.captions.map { it.code }.toSet())
        // An episode: season and episode reach the lookup.
        val episode = repo.getStream("2001", 2, 1).getOrThrow()
        assertTrue(episode.streams.isNotEmpty() && episode.streams.all { it.url.contains("/media/2001/s2e1/") })
    }

    @Test
    fun liveChannels() = runBlocking {
        val channels = repository().loadLiveTvChannels().getOrThrow()
        // The closed channel is dropped; priority countries first, then the rest; logos before none.
        assertEquals(
            listOf("Bangla Beats", "Dhaka News 24", "Delhi Cinema", "Mumbai Sports", "Thames Talk", "Prairie Weather", "Alpen Kids"),
            channels.map { it.name },
        )
        assertEquals(
            listOf("Bangladesh", "Bangladesh", "India", "India", "United Kingdom", "United States", "Germany"),
            channels.map { it.country },
        )
        assertEquals(listOf("Music", "News", "Movies", "Sports", "News", "Weather", "Kids"), channels.map { it.category })
        assertEquals("https://banglabeats.example/", channels[0].headers["Referer"])
        assertEquals("StubPlayer/1.0", channels[3].headers["User-Agent"])
        assertTrue(channels.last().logoUrl.isBlank())
    }

    @Test
    fun connectionTestAndDemoFallback() {
        assertTrue(runBlocking { repository().testConnection().getOrThrow() })
        // Every server down: the test says so, the home feed fails and the view model shows the demo feed.
        StubServers.stop()
        val closed = ServerSocket(0).use { it.localPort }
        runBlocking { app.preferences.setBaseUrl("http://127.0.0.1:$closed/") }
        val repo = MovieRepository()
        assertFalse(runBlocking { repo.testConnection().getOrThrow() })
        assertTrue(runBlocking { repo.loadHomeFeed() }.isFailure)
        val vm = MainViewModel(app)
        val deadline = System.currentTimeMillis() + 30_000
        while (!vm.homeState.value.isDemoMode && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(vm.homeState.value.isDemoMode)
        assertEquals(DemoCatalog.homeFeed, vm.homeState.value.feed)
    }
}
