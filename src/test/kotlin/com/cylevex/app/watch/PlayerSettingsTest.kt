/*
 * Sets 480p quality and Bengali subtitles on the Account page, then plays a title. Through the
 * player itself it checks that the 480 stream is loaded and the Bengali text track is selected,
 * and that its cue appears on screen. Setting subtitles to Off and playing again then leaves no
 * text track selected. The app exposes no player, so the test reaches it through the callback the
 * player adds to the video surface and a reflective read of its outer-instance field.
 */
package com.cylevex.app.watch

import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.CaptioningManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.cylevex.app.MainActivity
import com.cylevex.app.clickText
import com.cylevex.app.sidebar
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Account page's quality and subtitle settings pick the player's stream and caption track, whose cues show. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h900dp-land-mdpi")
class PlayerSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun qualityAndSubtitleSettingsPickTheStreamAndCaption() {
        registerPaidUser("set@example.com")
        val scenario = rule.launchToHomeWithoutDialogs()
        // With the device's captions on in English, the app's language still wins, and "Off" still shows none.
        scenario.onActivity { shadowOf(it.getSystemService(CaptioningManager::class.java)).apply { setEnabled(true); setLocale(Locale.ENGLISH) } }
        rule.sidebar("Account").performClick()
        // Both choices are made before the first Play, and their effect is read off the player
        // once it is playing.
        rule.choose("Video Streaming Quality", "480p")
        rule.choose("Preferred Subtitle Language", "Bengali")
        rule.sidebar("Home").performClick()
        rule.openTitle("Steel Harbor")
        rule.clickText("Play Now")
        rule.fillCredentials("set@example.com")
        // The first Play only opened the sign-in dialog, so the Play below is the one that starts
        // playback.
        rule.submitAuthDialog("Sign In")

        rule.startsPlaying { rule.clickText("Play Now") }
        scenario.onActivity { activity ->
            val player = activity.player()
            // The stream URI ends in the title's 480 file, which shows the quality setting picked
            // the stream.
            assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/1001/480.wav"))
            // single fails when no selected text group exists or more than one does, so exactly
            // one caption track must be on.
            val caption = player.currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
            assertEquals("bn", caption.getTrackFormat(0).language)
            // Paused at 6 s, the position stays fixed while the looper is moved on below, so the
            // cue searched for is the one at that point.
            player.apply { pause(); seekTo(6_000) }
        }
        rule.waitUntil(20_000) {
            // Each pass moves the looper clock 100 ms so the player's thread and the subtitle view
            // can update, until the cue's text is in the semantics tree.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.onAllNodesWithText("Steel Harbor [bn] line 1").fetchSemanticsNodes().isNotEmpty()
        }

        rule.clickText("Close")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.sidebar("Account").performClick()
        // Switching to Off needs no new sign-in: the session is kept, so the next Play goes
        // straight to playback.
        rule.choose("Preferred Subtitle Language", "Off")
        rule.sidebar("Home").performClick()
        rule.openTitle("Steel Harbor")
        rule.startsPlaying { rule.clickText("Play Now") }
        scenario.onActivity { activity ->
            assertTrue(activity.player().currentTracks.groups.none { it.type == C.TRACK_TYPE_TEXT && it.isSelected })
        }
    }

    /** Picks an option in one of the Account page's setting dialogs, below its account rows. */
    private fun ComposeTestRule.choose(setting: String, option: String) {
        // Scrolls the page's first scrollable container until the setting is in view, then opens
        // its dialog and picks the option.
        onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(setting))
        clickText(setting)
        clickText(option)
    }

    /** The page's player, reached through the listener that it adds to its video surface. */
    private fun MainActivity.player(): ExoPlayer {
        // Depth-first search of the view tree that returns the first SurfaceView found.
        fun surface(v: View): SurfaceView? =
            v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { surface(g.getChildAt(it)) } }
        // Robolectric's fake surface holder keeps every registered callback; the one whose class
        // name starts with ExoPlayerImpl's is taken as the player's.
        val listener = shadowOf(surface(window.decorView)).fakeSurfaceHolder.callbacks.first { it.javaClass.name.startsWith("androidx.media3.exoplayer.ExoPlayerImpl") }
        // this$0 is the JVM field through which an inner class instance refers to its enclosing
        // instance, here the ExoPlayerImpl, which is an ExoPlayer.
        return listener.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(listener) as ExoPlayer
    }
}
