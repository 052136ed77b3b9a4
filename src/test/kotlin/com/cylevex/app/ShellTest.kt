/*
 * Each test launches MainActivity through launchToHome, moves through the TV sidebar and waits on
 * texts that the stub servers supply. The private helpers keep the steps short: scrollTo brings a
 * text into a scrolled list, shows checks the tree once without waiting, and onFail wraps every
 * test so that the whole semantics tree is printed before a failure is rethrown.
 */
package com.cylevex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV shell's jobs, driven from MainActivity through the sidebar with the stubs serving. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ShellTest {
    /**
     * An empty rule starts no activity of its own; it drives the activity that each test launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun pickingAProfileShowsTheHomeRails() = onFail {
        rule.launchToHome()
        rule.waitForText("Steel Harbor")
        rule.waitForText("Northern Signal")
    }

    @Test
    fun aPillsPageLeavesHomeUnfiltered() = onFail {
        rule.launchToHome()
        // The clicked pill opens a page whose heading is checked next.
        rule.clickText("বাংলা ডাব")
        // Exact match, so longer labels that contain Bangla Dub do not count.
        rule.waitForText("Bangla Dub", substring = false)
        rule.sidebar("Home").performClick()
        // Home must show its unfiltered rails again after the pill page.
        rule.waitForText("Northern Signal", substring = false)
    }

    @Test
    fun moviesGenreChipShowsThatGenresTitles() = onFail {
        rule.launchToHome()
        rule.sidebar("Movies").performClick()
        rule.waitForText("Steel Harbor")
        rule.clickText("Sci-Fi")
        // The filter applies asynchronously, so the test waits for the title outside Sci-Fi to go
        // before checking the one that stays.
        rule.waitUntil(15_000) { !rule.shows("Steel Harbor") }
        assertTrue(rule.shows("Orbit of Ash"))
    }

    @Test
    fun searchFindsATitleAndOpensIt() = onFail {
        rule.launchToHome()
        rule.sidebar("Search").performClick()
        // onNode needs exactly one text field on the page, or it fails.
        rule.onNode(hasSetTextAction()).performTextInput("Orchard")
        rule.clickText("The Quiet Orchard")
        rule.waitForText("Two strangers inherit the same apple orchard")
    }

    @Test
    fun detailSwitchesSeasonAndAddsToMyList() = onFail {
        rule.launchToHome()
        rule.sidebar("Series").performClick()
        rule.clickText("Northern Signal")
        rule.waitForText("Play Now")
        // The season-info answer carries episode numbers only: season 1 has three, season 2 two.
        rule.scrollTo("3. Episode 3")
        rule.scrollTo("Season 1").performClick()
        rule.clickText("Season 2")
        rule.scrollTo("2. Episode 2")
        // performScrollToNode throws when nothing matches, so a failure here shows that season 2
        // has no third episode.
        assertTrue(runCatching { rule.scrollTo("3. Episode 3") }.isFailure)
        rule.scrollTo("My List").performClick()
        // Back leaves the detail page, so the sidebar's My List then shows the series just added.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.sidebar("My List").performClick()
        rule.waitForText("Northern Signal")
    }

    @Test
    fun liveTvCountryFilterKeepsThatCountrysChannels() = onFail {
        rule.launchToHome()
        rule.sidebar("Live TV").performClick()
        rule.waitForText("Dhaka News 24")
        rule.clickText("India")
        rule.waitUntil(15_000) { !rule.shows("Dhaka News 24") }
        assertTrue(rule.shows("Delhi Cinema"))
    }

    @Test
    fun platformFeedLoadsItsNextPage() = onFail {
        rule.launchToHome()
        rule.sidebar("18+").performClick()
        rule.clickText("Indie Hub")
        rule.waitForText("Paper Boats")
        // Before Load more, the second page's title must be absent.
        assertTrue(!rule.shows("The Long Ferry"))
        rule.clickText("Load more")
        rule.waitForText("The Long Ferry")
    }

    /** Scrolls the page's list until a node with the text is composed, and returns that node. */
    private fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
        // Lets the page settle, so the scrollable list exists before it is searched.
        waitForIdle()
        // Takes the first node with a scroll-to-node action, in tree order.
        onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        return onAllNodesWithText(text)[0]
    }

    /**
     * One look at the tree with no waiting; callers pair it with waitUntil when the content is
     * still changing.
     */
    private fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Prints the screen's semantics when a step fails, then fails. */
    private fun onFail(body: () -> Unit) = try {
        body()
    } catch (e: Throwable) {
        // Prints the whole tree at unlimited depth; a failure to print becomes text, so it cannot
        // replace the original error.
        println(runCatching { rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }.getOrElse { "(no tree: $it)" })
        throw e
    }
}
