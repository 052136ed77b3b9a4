package com.cylevex.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.ClickSubApp
import com.cylevex.app.MainActivity
import com.cylevex.app.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/** Home's settings: a new catalog server URL is saved, tested and used. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ServerUrlTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun changingTheServerUrlPointsTheCatalogAtItAndReportsTheTest() {
        // Every server is down at the start, so Home falls back to its preview and offers the settings.
        StubServers.start()
        StubServers.stop()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Who's Watching?")
        rule.onAllNodesWithText("Cinema")[0].performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Preview • Connect API") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

        // The catalog comes back at another port; the dialog saves and tests it.
        val url = StubServers.start()
        rule.openForm(rule.button("Preview • Connect API"))
        rule.waitForText("Connection: ERROR")
        rule.field("Server URL", url)
        rule.button("Save & Test").performClick()
        rule.waitForText("Connection: CONNECTED", 30_000)
        val prefs = ApplicationProvider.getApplicationContext<ClickSubApp>().preferences
        assertEquals(url, runBlocking { prefs.baseUrlFlow.first() })
        // Home reloads from the catalog stub.
        rule.button("Close").performClick()
        rule.waitForText("Orbit of Ash", 30_000)
        assertTrue(rule.onAllNodes(hasText("Preview • Connect API")).fetchSemanticsNodes().isEmpty())
    }
}
