/*
 * Runs MovieboxJsonParser's extractMediaList, parseDetail and parseSeasons on handwritten JSON, on
 * the plain JVM without Robolectric. base is passed in so that relative image paths can be checked
 * against their resolved form.
 */
package com.cylevex.app.data

import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.remote.MovieboxJsonParser
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser rules that the home, catalog, search and detail jobs rest on. */
class MovieboxJsonParserTest {
    private val base = "http://catalog.test/"

    private fun json(text: String) = JsonParser.parseString(text)

    @Test
    fun extractMediaList_collectsTitledSubjectsUnderContainerKeysOnce() {
        // Subjects sit at three nestings: directly under items, under operatingList's subjects as
        // subject, and under pager's list as info.
        val root = json(
            """
            {"data":{
              "items":[
                {"subjectId":"1","title":"First"},
                {"subjectId":"2"},
                {"subjectId":"1","title":"First again"}
              ],
              "operatingList":[{"subjects":[{"subject":{"id":"3","name":"Wrapped"}}]}],
              "pager":{"list":[{"info":{"subject_id":"4","subjectName":"Info"}}]},
              "other":{"items":[{"subjectId":"5","title":"Not followed"}]}
            }}
            """
        )
        val items = MovieboxJsonParser.extractMediaList(root, base)
        // id-only objects are skipped, the first copy of an id wins, unlisted keys are not walked
        assertEquals(listOf("1", "3", "4"), items.map { it.subjectId })
        // Titles come from title, name or subjectName depending on the wrapper. "First again" is
        // lost because id 1 was already taken.
        assertEquals(listOf("First", "Wrapped", "Info"), items.map { it.title })
    }

    @Test
    fun extractMediaList_readsItemFieldsAndType() {
        val root = json(
            """
            {"data":{"subjectList":[
              {"subjectId":"m","title":"Movie","subjectType":1,"cover":{"url":"/img/m.jpg"},
               "imdbRatingValue":"7.1","releaseDate":"2024-05-01","genre":"Action, Drama","description":"Plot"},
              {"subjectId":"t","title":"Show","subjectType":2,"poster":"https://cdn.test/t.jpg",
               "genres":[{"name":"Comedy"},"Crime"]},
              {"subjectId":"s","title":"Series by text","type":"TV Series"}
            ]}}
            """
        )
        // The destructuring needs at least three items, in the order of subjectList.
        val (movie, show, byText) = MovieboxJsonParser.extractMediaList(root, base)
        assertEquals(MediaType.MOVIE, movie.mediaType)
        assertEquals("http://catalog.test/img/m.jpg", movie.posterUrl)
        // The movie has no banner, so its backdrop falls back to the cover image.
        assertEquals("http://catalog.test/img/m.jpg", movie.backdropUrl)
        assertEquals("7.1", movie.rating)
        // The year is the leading year of releaseDate "2024-05-01".
        assertEquals("2024", movie.year)
        // The comma-separated genre string is split and trimmed.
        assertEquals(listOf("Action", "Drama"), movie.genres)
        assertEquals("Plot", movie.description)
        assertEquals(MediaType.TV_SERIES, show.mediaType)
        assertEquals("https://cdn.test/t.jpg", show.posterUrl)
        // The genres array mixes objects with a name and plain strings, and both kinds are read.
        assertEquals(listOf("Comedy", "Crime"), show.genres)
        // Only the text "TV Series" marks this one as a series, with no subjectType present.
        assertEquals(MediaType.TV_SERIES, byText.mediaType)
    }

    @Test
    fun parseDetail_readsTheSubjectUnderDataWithFallbackId() {
        val root = json(
            """
            {"data":{"subject":{"title":"Film","summary":"About","duration":"95","releaseDate":"2021-01-02",
              "banner":{"url":"/b.jpg"},"audio_dubs":["English","Hindi"],
              "dubs":[{"subjectId":"d1","lanName":"Hindi","lang":"hi"},{"subjectId":"d2"}],
              "staffList":[{"name":"A"},"B"],
              "related":[{"subjectId":"r1","title":"Related"}]}}}
            """
        )
        // The subject carries no id of its own, so the id passed in, "asked", is used.
        val d = MovieboxJsonParser.parseDetail(root, "asked", base)
        assertEquals("asked", d.subjectId)
        assertEquals("Film", d.title)
        assertEquals("About", d.description)
        // The plain minutes "95" gain an "m".
        assertEquals("95m", d.runtime)
        assertEquals("2021", d.year)
        assertEquals("http://catalog.test/b.jpg", d.backdropUrl)
        assertEquals(listOf("English", "Hindi"), d.audioDubs)
        // a dub without a language name is dropped
        assertEquals(listOf("d1"), d.dubs.map { it.subjectId })
        assertEquals("Hindi", d.dubs[0].langName)
        assertEquals("hi", d.dubs[0].language)
        // staffList entries may be objects with a name or plain strings.
        assertEquals(listOf("A", "B"), d.cast)
        assertEquals(listOf("r1"), d.related.map { it.subjectId })
        assertEquals(MediaType.MOVIE, d.mediaType)
    }

    @Test
    fun parseDetail_seasonsMakeASeriesWhateverTheType() {
        // subjectType 1 would mean a movie, but the presence of seasons overrides it.
        val root = json("""{"data":{"subjectId":"x","title":"T","subjectType":1,"seasons":[{"se":1,"maxEp":2}]}}""")
        val d = MovieboxJsonParser.parseDetail(root, "x", base)
        assertEquals(MediaType.TV_SERIES, d.mediaType)
        assertEquals(1, d.seasons.size)
    }

    @Test
    fun parseSeasons_listsEpisodesOrNumbersThemFromTheCount() {
        val root = json(
            """
            {"data":{"seasons":[
              {"season":1,"episodes":[{"ep":1,"title":"Pilot","still":"s.jpg","runtime":"40m"},{"name":"Two"}]},
              {"maxEp":3},
              {"se":4,"maxEp":5,"episodes":[{"ep":1}]}
            ]}}
            """
        )
        val seasons = MovieboxJsonParser.parseSeasons(root)
        // The unnumbered second entry takes its position, 2.
        assertEquals(listOf(1, 2, 4), seasons.map { it.seasonNumber })
        val first = seasons[0].episodes
        assertEquals(listOf(1, 2), first.map { it.episodeNumber })
        assertEquals(listOf("Pilot", "Two"), first.map { it.title })
        assertEquals("s.jpg", first[0].thumbnailUrl)
        assertEquals("40m", first[0].duration)
        // no episode list: episodes 1..maxEp
        assertEquals(listOf(1, 2, 3), seasons[1].episodes.map { it.episodeNumber })
        assertEquals(listOf(2, 2, 2), seasons[1].episodes.map { it.seasonNumber })
        // the count is the larger of maxEp and the episodes listed
        assertEquals(5, seasons[2].episodeCount)
        // A detail with no season data yields an empty list.
        assertTrue(MovieboxJsonParser.parseSeasons(json("""{"data":{"title":"movie"}}""")).isEmpty())
    }
}
