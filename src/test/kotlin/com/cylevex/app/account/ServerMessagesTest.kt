/*
 * Checks what the app does with the service's messages at launch. The first test launches twice
 * and closes each scenario, so the popup's dismissal must survive a fresh start. The second test
 * follows the update offer through download to the install intent.
 */
package com.cylevex.app.account

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.launchToHome
import com.cylevex.app.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubFiles

/** What the service pushes at start: its popup and the app update from its config. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ServerMessagesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val popupText = "Sign in to keep your list and progress on every device."

    @Test
    fun popupShowsOnceAndStaysDismissed() {
        // use closes the scenario, so the next launch starts a new activity rather than reusing
        // this one.
        rule.launchToHome().use {
            rule.waitForText(popupText)
            rule.button("Close").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(popupText)).fetchSemanticsNodes().isEmpty() }
        }
        // A relaunch syncs the config and checks the popups again; the update offer marks that point.
        rule.launchToHome().use {
            rule.waitForText("Update available")
            // Give the popup request that follows the config a moment to answer.
            repeat(30) { Thread.sleep(100); rule.waitForIdle() }
            assertTrue(rule.onAllNodes(hasText(popupText)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun updateDownloadsTheApkAndAsksToInstall() {
        rule.launchToHome()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The shadow package manager reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.waitForText("Update available 2.1.0")
        rule.button("Update").performClick()

        // waitForIdle inside the loop lets the download and its callbacks run, for up to 30
        // seconds.
        rule.waitUntil(30_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The saved update.apk must match the stub's bytes. It is looked for in the external files
        // dir, or in filesDir when that is null.
        assertEquals(StubFiles.apk.toList(), File(app.getExternalFilesDir(null) ?: app.filesDir, "update.apk").readBytes().toList())
    }
}
