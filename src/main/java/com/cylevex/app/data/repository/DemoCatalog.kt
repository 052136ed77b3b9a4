/*
 * Serves a fixed, in-memory catalog of four media items, so the feed, detail and playback data can
 * be produced without any remote source. The item list feeds a home feed that is built once.
 * detailFor and streamFor look items up by subjectId and build a new result on each call. Both
 * lookups fall back to the first item for unknown ids, so neither returns null or throws for a
 * missing id. Nothing changes after initialization.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource

object DemoCatalog {
    /**
     * Order matters here: the first entry is the fallback for unknown ids in both lookups. The
     * list is never empty, so first() there cannot throw.
     */
    private val items = listOf(
        MediaItem(
            subjectId = "demo_1",
            title = "Big Buck Bunny",
            posterUrl = "https://peach.blender.org/wp-content/uploads/title_anouncement.jpg?x11217",
            backdropUrl = "https://peach.blender.org/wp-content/uploads/bbb-splash.png",
            rating = "8.4",
            year = "2024",
            mediaType = MediaType.MOVIE,
            genres = listOf("Animation", "Adventure", "Comedy"),
            description = "A large and lovable rabbit deals with three tiny bullies in a vibrant forest adventure."
        ),
        MediaItem(
            subjectId = "demo_2",
            title = "Sintel",
            posterUrl = "https://durian.blender.org/wp-content/uploads/2010/06/sintel_poster_small.jpg",
            backdropUrl = "https://durian.blender.org/wp-content/uploads/2010/05/sintel_trailer_1080p.jpg",
            rating = "8.9",
            year = "2024",
            mediaType = MediaType.MOVIE,
            genres = listOf("Action", "Fantasy", "Drama"),
            description = "A lonely young woman embarks on a perilous quest to find a dragon she once befriended."
        ),
        MediaItem(
            subjectId = "demo_3",
            title = "Tears of Steel",
            posterUrl = "https://mango.blender.org/wp-content/uploads/2012/09/01_thom_celia_bridge.jpg",
            backdropUrl = "https://mango.blender.org/wp-content/uploads/2012/09/01_thom_celia_bridge.jpg",
            rating = "8.2",
            year = "2025",
            mediaType = MediaType.TV_SERIES,
            genres = listOf("Sci-Fi", "Action", "Thriller"),
            description = "In a futuristic Amsterdam, a group of warriors and scientists gather to save the world from destructive robots."
        ),
        MediaItem(
            subjectId = "demo_4",
            title = "Elephant's Dream",
            posterUrl = "https://orange.blender.org/wp-content/themes/orange/images/media/gallery/proog_emo.jpg",
            backdropUrl = "https://orange.blender.org/wp-content/themes/orange/images/media/gallery/proog_emo.jpg",
            rating = "7.9",
            year = "2024",
            mediaType = MediaType.TV_SERIES,
            genres = listOf("Sci-Fi", "Drama"),
            description = "Two strangers explore a surreal, infinite mechanical world."
        )
    )

    /**
     * Built once when the object initializes. With the current data, the movie and series sections
     * each get two items, while the top-ten and last sections repeat all four.
     */
    val homeFeed = HomeFeed(
        heroItems = items,
        sections = listOf(
            HomeSection(title = "Top 10 Trending Now", items = items, isTopTen = true),
            HomeSection(title = "Popular Movies", items = items.filter { it.mediaType == MediaType.MOVIE }),
            HomeSection(title = "Binge-Worthy TV Series", items = items.filter { it.mediaType == MediaType.TV_SERIES }),
            HomeSection(title = "Sci-Fi & Action Hits", items = items)
        )
    )

    /**
     * Returns the same read-only list that the feed and the lookups use.
     */
    fun allItems(): List<MediaItem> = items

    fun detailFor(subjectId: String): MediaDetail {
        // Unknown ids resolve to the first entry, so detailFor("x") returns the first item's
        // detail, and its subjectId field holds that item's id, not "x".
        val item = items.firstOrNull { it.subjectId == subjectId } ?: items.first()
        val isSeries = item.mediaType == MediaType.TV_SERIES
        // Series get an empty duration string and one generated season, while movies get a fixed
        // duration and no seasons.
        return MediaDetail(
            subjectId = item.subjectId,
            title = item.title,
            description = item.description,
            posterUrl = item.posterUrl,
            backdropUrl = item.backdropUrl,
            rating = item.rating,
            year = item.year,
            runtime = if (isSeries) "" else "1h 42m",
            genres = item.genres,
            cast = listOf("ClickSub Preview Cast"),
            audioDubs = listOf("English", "Bengali (Sub)"),
            seasons = if (isSeries) {
                // Synthesizes three season-1 episodes, numbered 1 to 3. Each reuses the item's
                // description and displayBanner and has a fixed 45m runtime.
                val episodes = (1..3).map { ep ->
                    EpisodeInfo(1, ep, "Episode $ep", item.description, item.displayBanner, "45m")
                }
                // The episode count comes from the list size, so it stays in step with the range
                // above.
                listOf(SeasonInfo(1, episodes.size, episodes))
            } else emptyList(),
            related = items.filter { it.subjectId != item.subjectId },
            mediaType = item.mediaType
        )
    }

    fun streamFor(subjectId: String): StreamResponse {
        // Uses the same fallback as detailFor, but here the resolved item supplies only the title.
        val item = items.firstOrNull { it.subjectId == subjectId } ?: items.first()
        // The URL is chosen from the requested id, not the resolved item. demo_1 and any unknown
        // id both reach the else branch, which matches the fallback item's title.
        val url = when (subjectId) {
            "demo_2" -> "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4"
            "demo_3" -> "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4"
            "demo_4" -> "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4"
            else -> "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
        }
        // Echoes the requested subjectId, so an unknown id comes back unchanged even though the
        // title is taken from the first item. Both sources share one URL and differ only in their
        // label.
        return StreamResponse(
            subjectId = subjectId,
            title = item.title,
            streams = listOf(
                StreamSource("1080p", url, "mp4"),
                StreamSource("720p", url, "mp4")
            )
        )
    }
}
