package com.cylevex.app.data

import com.cylevex.app.data.repository.MovieRepository
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The season-info rule that the detail job's seasons rest on. */
class MovieRepositorySeasonsTest {
    private fun seasons(text: String) =
        MovieRepository().parseInternalSeasons(JsonParser.parseString(text).asJsonObject)

    @Test
    fun parseInternalSeasons_takesAllEpThenMaxEpAndDropsEmptySeasons() {
        val list = seasons(
            """
            {"data":{"seasons":[
              {"se":1,"maxEp":9,"allEp":"1, 2,4"},
              {"se":2,"maxEp":3},
              {"se":3,"maxEp":0},
              {"maxEp":1}
            ]}}
            """
        )
        assertEquals(listOf(1, 2, 4), list.map { it.seasonNumber })
        // allEp wins over maxEp, and the count follows the episodes built
        assertEquals(listOf(1, 2, 4), list[0].episodes.map { it.episodeNumber })
        assertEquals(3, list[0].episodeCount)
        assertEquals(listOf(1, 2, 3), list[1].episodes.map { it.episodeNumber })
        assertEquals("Episode 2", list[1].episodes[1].title)
        // a season without a number takes its position
        assertEquals(4, list[2].seasonNumber)
    }

    @Test
    fun parseInternalSeasons_readsSeasonListAtTheRootToo() {
        val list = seasons("""{"seasonList":[{"seasonNumber":2,"episode_count":2}]}""")
        assertEquals(2, list.single().seasonNumber)
        assertEquals(listOf(1, 2), list.single().episodes.map { it.episodeNumber })
    }
}
