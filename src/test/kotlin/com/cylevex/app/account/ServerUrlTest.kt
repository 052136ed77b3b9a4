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
        // The catalog setting starts at a port where nothing listens, so Home falls back to its preview.
        val stub = StubServers.start()
        val prefs = ApplicationProvider.getApplicationContext<ClickSubApp>().preferences
        runBlocking { prefs.setBaseUrl("http://127.0.0.1:9/") }
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Who's Watching?")
        rule.onAllNodesWithText("Cinema")[0].performClick()

        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Preview • Connect API") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.openForm(rule.button("Preview • Connect API"))
        rule.waitForText("Connection: ERROR")
        rule.field("Server URL", stub)
        rule.button("Save & Test").performClick()
        rule.waitForText("Connection: CONNECTED", 20_000)
        assertEquals(stub, runBlocking { prefs.baseUrlFlow.first() })
        // Home now shows the catalog from the new server instead of the preview.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Preview • Connect API")).fetchSemanticsNodes().isEmpty() }
    }
}
