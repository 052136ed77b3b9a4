package com.cylevex.app.watch

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.ClickSubApp
import com.cylevex.app.clickText
import com.cylevex.app.screenshot
import com.cylevex.app.sidebar
import com.cylevex.app.waitForText
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubFiles

/** A download from the detail page: enqueued Wi-Fi only, listed, played offline, deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h900dp-land-mdpi")
class DownloadsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun downloadIsListedPlaysOfflineAndIsDeleted() {
        val app = ApplicationProvider.getApplicationContext<ClickSubApp>()
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Robolectric numbers downloads from 0, the system from 1: use up 0 so the app's gets 1.
        dm.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/unused")))
        runBlocking { app.preferences.setWifiOnlyDownload(true) }
        registerPaidUser("dl@example.com")
        val scenario = rule.launchToHomeWithoutDialogs()
        rule.openTitle("Steel Harbor")
        rule.downloadFromDetail()
        rule.fillCredentials("dl@example.com")
        rule.submitAuthDialog("Sign In")
        rule.downloadFromDetail()

        // The system service finishes the transfer: the file lands where the request asked.
        rule.waitUntil(15_000) { rule.waitForIdle(); shadowOf(dm).requestCount == 2 }
        val request = shadowOf(shadowOf(dm).getRequest(1))
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.allowedNetworkTypes)
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(StubFiles.wav)
        request.totalSize = StubFiles.wav.size.toLong()
        request.bytesSoFar = request.totalSize
        request.status = DownloadManager.STATUS_SUCCESSFUL
        rule.onNodeWithContentDescription("Back").performClick()
        rule.sidebar("Account").performClick()
        rule.clickText("Downloads (1)")
        // The poller looks every 2 s of the main looper's clock, which stands still here: move it on
        // until the poll has seen the finished transfer (its record may land after the first look).
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.onAllNodesWithText("Tap to play offline", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        rule.startsPlaying { rule.clickText("Tap to play offline", substring = true) }
        scenario.screenshot("downloads-offline-play")
        rule.clickText("Close")

        rule.onNodeWithContentDescription("Remove download").performClick()
        rule.waitForText("Browse Movies & Shows")
        assertEquals(1, shadowOf(dm).requestCount)
    }

    // The detail's action row sits below its banner.
    private fun ComposeTestRule.downloadFromDetail() {
        onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Download"))
        clickText("Download")
    }
}
