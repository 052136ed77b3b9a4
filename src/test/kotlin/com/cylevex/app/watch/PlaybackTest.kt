package com.cylevex.app.watch

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.cylevex.app.clickText
import com.cylevex.app.screenshot
import com.cylevex.app.sidebar
import com.cylevex.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A paid user plays a movie and an episode; both show in Continue watching afterwards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h900dp-land-mdpi")
class PlaybackTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun paidUserPlaysMovieAndEpisodeAndProgressShowsInContinueWatching() {
        registerPaidUser("paid@example.com")
        val scenario = rule.launchToHomeWithoutDialogs()
        rule.openTitle("Steel Harbor")
        rule.clickText("Play Now")
        rule.fillCredentials("paid@example.com")
        rule.submitAuthDialog("Sign In")

        // The first press only opened the sign-in dialog; this second press on the same detail
        // page starts playback.
        rule.startsPlaying { rule.clickText("Play Now") }
        scenario.screenshot("watch-movie")
        rule.seekAndClose()
        // Back leaves the detail page for home, where openTitle finds the next title on the rails.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.openTitle("Northern Signal")
        rule.startsPlaying { rule.clickText("Play Now") }
        scenario.screenshot("watch-episode")
        rule.seekAndClose()
        rule.onNodeWithContentDescription("Back").performClick()

        rule.sidebar("Account").performClick()
        // The count in the label already shows that both titles were saved; the waits below check
        // their names and the episode tag.
        rule.clickText("Continue Watching (2)")
        rule.waitForText("Steel Harbor")
        rule.waitForText("Northern Signal")
        rule.waitForText("S1:E1")
        scenario.screenshot("continue-watching")
    }

    // A seek keeps the saved position past 0 whatever the player reports at the end.
    private fun ComposeTestRule.seekAndClose() {
        onNodeWithContentDescription("Forward 10 seconds").performClick()
        clickText("Close")
    }
}
