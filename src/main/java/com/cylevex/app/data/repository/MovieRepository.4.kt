/*
 * Builds home-feed data for catalog tabs, a Bangla page and per-language pages from remote list
 * and search calls. Each loader wraps its work in runCatching, so an exception thrown inside
 * becomes a failed Result rather than reaching the caller. Inside coroutineScope, several requests
 * start with async and are awaited together, then merged and de-duplicated by subjectId. The
 * merged items go into a HomeFeed whose first argument is the first five items and whose sections
 * are added only when non-empty. loadByLanguage hands "All" and "Bengali" to other loaders and
 * returns their Result directly.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieBoxInternalClient
import com.cylevex.app.data.remote.MovieboxJsonParser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class MovieRepository {

    /**
     * tabId and the MediaType both follow isMovies, and every parsed item is retyped with copy, so
     * the feed never mixes types; a null response becomes an empty list, giving a feed with no
     * sections and no trending items.
     */
    suspend fun loadCatalogPage(isMovies: Boolean, genre: String = "ALL"): Result<HomeFeed> = runCatching {
        val baseUrl = MovieBoxInternalClient.getBaseUrl()
        val tabId = if (isMovies) 2 else 5
        val type = if (isMovies) MediaType.MOVIE else MediaType.TV_SERIES

        coroutineScope {
            val items: List<MediaItem> = fetchCatalogJson(tabId, genre)
                ?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) }
                .orEmpty()
                .map { it.copy(type = type) }

            val sections = mutableListOf<HomeSection>()
            if (items.isNotEmpty()) {
                sections.add(HomeSection(if (isMovies) "Movies" else "TV Series", items))
            }

            HomeFeed(items.take(5), sections)
        }
    }

    suspend fun loadBanglaDubsPage(): Result<HomeFeed> = runCatching {
        val baseUrl = MovieBoxInternalClient.getBaseUrl()
        coroutineScope {
            // Ranking list and two searches run in parallel
            val queryBangla1 = async { MovieBoxInternalClient.fetchRankingList() }
            val querySearchBD = async { searchMovies("Bangla Dub") }
            val queryBangla2 = async { searchMovies("Bangla") }
            // Also fetch H5/Bangla categorized movies and TV separately
            val queryH5Movies = async { fetchH5List(isMovies = true) }
            val queryH5Tv = async { fetchH5List(isMovies = false) }

            // A null ranking response yields an empty list, which also leaves the Top Bengali Hits
            // section out.
            val resBangla1 = queryBangla1.await()?.let { MovieboxJsonParser.extractMediaList(it, baseUrl) } ?: emptyList()
            val resSearchBD = querySearchBD.await()
            val resBangla2 = queryBangla2.await()
            val resH5Movies = queryH5Movies.await().map { it.copy(type = MediaType.MOVIE) }
            val resH5Tv = queryH5Tv.await().map { it.copy(type = MediaType.TV_SERIES) }

            // Dubbed pool: titles naming Bengali/Bangla, or items also in the H5 or ranking lists
            val combined = (resSearchBD + resBangla2 + resBangla1)
                .distinctBy { it.subjectId }
                .filter { it.title.contains("Bengali", ignoreCase = true) || it.title.contains("Bangla", ignoreCase = true) || it in resH5Movies || it in resH5Tv || it in resBangla1 }

            // distinctBy keeps the first occurrence, so when a subjectId is in both the dubbed
            // pool and an H5 list, the pooled copy is kept and trending draws from the pool first.
            val all = (combined + resH5Movies + resH5Tv).distinctBy { it.subjectId }

            val sections = mutableListOf<HomeSection>()
            if (combined.isNotEmpty()) sections.add(HomeSection("বাংলা ডাব (Bangla Dubbed)", combined))
            if (resH5Movies.isNotEmpty()) sections.add(HomeSection("Bangla Movies", resH5Movies))
            if (resH5Tv.isNotEmpty()) sections.add(HomeSection("Bangla Series", resH5Tv))
            if (resBangla1.isNotEmpty()) sections.add(HomeSection("Top Bengali Hits", resBangla1, true))
            val trending = all.take(5)

            HomeFeed(trending, sections)
        }
    }

    suspend fun loadByLanguage(language: String?): Result<HomeFeed> = runCatching {
        // Kotlin's nullable String equals treats a null language as unequal, so null skips both
        // redirects and reaches the generic queries.
        if (language.equals("All", ignoreCase = true)) return loadHomeFeed()

        // Route Bengali to the dedicated Bangla page
        if (language.equals("Bengali", ignoreCase = true)) {
            return loadBanglaDubsPage()
        }

        coroutineScope {
            val query1 = async {
                if (language.equals("Hindi", ignoreCase = true)) {
                    hotDef(language, 1)
                } else {
                    searchDef(language, 1)
                }
            }
            val query2 = async { fetchDef(language, 1) }

            // Results from query1 come first, so its entry is kept when both queries return the
            // same subjectId.
            val combined = (query1.await() + query2.await())
                .distinctBy { it.subjectId }

            val trending = combined.take(5)

            val sections = mutableListOf<HomeSection>()
            if (combined.isNotEmpty()) {
                sections.add(HomeSection("All $language Content", combined, false))
            }

            HomeFeed(trending, sections)
        }
    }
}
