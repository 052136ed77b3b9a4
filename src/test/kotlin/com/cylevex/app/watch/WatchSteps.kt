// Steps shared by the watch and downloads tests: opening a title, signing in through the gate's
// dialog, and an account made on the stand-in through its register route.
package com.cylevex.app.watch

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cylevex.app.MainActivity
import com.cylevex.app.clickText
import com.cylevex.app.launchToHome
import com.cylevex.app.standIn
import com.cylevex.app.waitForText
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import stubs.ShopStandIn
import stubs.StubServers

const val PASSWORD = "secret1"

/** Launches to home and closes the server popup and the update offer that open over it. */
fun ComposeTestRule.launchToHomeWithoutDialogs(): ActivityScenario<MainActivity> {
    val scenario = launchToHome()
    clickText("Later")
    waitForText("Welcome")
    onNode(hasText("Close") and hasClickAction()).performClick()
    waitForIdle()
    return scenario
}

/** Opens a title from the home rails (all in view on a w1280dp-h900dp screen); waits for its detail. */
fun ComposeTestRule.openTitle(title: String) {
    waitForText(title, 20_000, substring = false)
    onAllNodesWithText(title)[0].performClick()
    waitForText("Play Now", 20_000)
}

/** Types the email and the shared password into the open sign-in or register dialog. */
fun ComposeTestRule.fillCredentials(email: String) {
    onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Password")).performTextInput(PASSWORD)
}

/** Presses the sign-in dialog's button with this label and waits for the dialog to close. */
fun ComposeTestRule.submitAuthDialog(button: String) {
    onNode(hasText(button) and hasClickAction()).performClick()
    waitUntil(15_000) { onAllNodes(hasSetTextAction() and hasText("Email")).fetchSemanticsNodes().isEmpty() }
}

private val audioOut = AtomicLong()
private val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> audioOut.addAndGet(data.size.toLong()) }

/**
 * Runs action, which opens the player, and waits until the player has decoded its stream and
 * written audio out. (Robolectric's audio output takes the whole stream at once, so the player
 * passes through "playing" too fast for the page to show it.) The player's thread runs on the
 * looper clock, which stands still here unless moved on.
 */
fun ComposeTestRule.startsPlaying(action: () -> Unit) {
    ShadowAudioTrack.removeAudioDataListener(audioListener)
    ShadowAudioTrack.addAudioDataListener(audioListener)
    val before = audioOut.get()
    action()
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        audioOut.get() > before
    }
}

/** Registers an account through the stand-in's route and makes it paid (test code only). */
fun registerPaidUser(email: String) {
    StubServers.start()
    standIn("auth/register", "name" to "Tess", "email" to email, "password" to PASSWORD)
    ShopStandIn.user(email)!!.apply { plan = "Premium"; expires = "2099-12-31" }
}
