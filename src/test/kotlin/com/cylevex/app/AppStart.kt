package com.cylevex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (not a test: `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`):
 * runs MainActivity with the stubs serving, walks the TV sidebar and writes a screenshot of each
 * screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = launchApp()
        app.screenshot("01-splash")
        rule.waitForText("Who's Watching?")
        app.screenshot("02-profiles")
        rule.onAllNodesWithText("Cinema")[0].performClick()
        rule.waitForText("Steel Harbor", 20_000)
        // The stand-in's welcome popup and update offer, dismissed so they don't come back.
        rule.clickText("Close")
        rule.clickText("Later")
        app.screenshot("03-home")
        visit("Movies", "Orbit of Ash")
        app.screenshot("04-movies")
        visit("Series", "Northern Signal")
        app.screenshot("05-series")
        rule.clickText("Northern Signal")
        rule.waitForText("Play Now")
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("My List"))
        rule.clickText("My List")
        app.screenshot("06-detail")
        rule.onNodeWithContentDescription("Back").performClick()
        visit("Search", "Trending")
        rule.onNode(hasSetTextAction()).performTextInput("Harbor")
        rule.waitForText("Steel Harbor [Bengali]")
        app.screenshot("07-search")
        visit("Live TV", "Dhaka News 24")
        app.screenshot("08-live-tv")
        visit("18+", "Indie Hub")
        app.screenshot("09-platforms")
        rule.clickText("Indie Hub")
        rule.waitForText("Load more")
        app.screenshot("10-platform-feed")
        visit("My List", "Northern Signal")
        app.screenshot("11-my-list")
        visit("Premium", "Basic")
        app.screenshot("12-premium")
        visit("Account", "Sign")
        app.screenshot("13-account")
    }

    /** Opens a sidebar entry and waits for a text of its page. */
    private fun visit(entry: String, shows: String) {
        rule.sidebar(entry).performClick()
        rule.waitForText(shows)
        rule.waitForIdle()
    }
}
