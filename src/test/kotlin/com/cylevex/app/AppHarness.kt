/*
 * Shared steps for the Robolectric UI tests: launchApp starts the stub servers and stores their
 * base URL in the app's preferences before MainActivity is launched, and launchToHome builds on it
 * to get past the profile picker. The waiting and clicking helpers poll the Compose semantics
 * tree, screenshot writes PNG files under target/screens, and standIn posts JSON to a service
 * route and returns its parsed JSON reply.
 */
package com.cylevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import stubs.StubServers

/** Starts the stubs, points the catalog server setting at them, then launches MainActivity. */
fun launchApp(): ActivityScenario<MainActivity> {
    val base = StubServers.start()
    val app = ApplicationProvider.getApplicationContext<ClickSubApp>()
    // Blocks until the setting is stored, so it is in place before the activity is launched.
    runBlocking { app.preferences.setBaseUrl(base) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Launches the app and picks the first profile, so that the TV shell shows. */
fun ComposeTestRule.launchToHome(): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    waitForText("Who's Watching?")
    // Several nodes can read Cinema; the first in tree order is clicked.
    onAllNodesWithText("Cinema")[0].performClick()
    waitForText("Home", 20_000)
    return scenario
}

/**
 * Polls until at least one node matches; by default any node containing the text counts, so "Home"
 * also matches longer labels that contain it.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = true) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** A sidebar entry (its labels repeat text used elsewhere). */
fun ComposeTestRule.sidebar(label: String): SemanticsNodeInteraction =
    onNode(hasText(label) and hasAnyAncestor(hasTestTag("tv_sidebar")))

fun ComposeTestRule.clickText(text: String, substring: Boolean = false) {
    // Waits with the same matching mode as the click, so the indexed lookup below finds a node.
    waitForText(text, substring = substring)
    onAllNodesWithText(text, substring = substring)[0].performClick()
    waitForIdle()
}

/** Draws the activity's window into target/screens/<name>.png. */
fun ActivityScenario<MainActivity>.screenshot(name: String) {
    onActivity { activity ->
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, which the decor view has before its first
        // layout.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/$name.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Posts [body] as JSON to the stand-in's [route], as another client of the service would. */
fun standIn(route: String, vararg body: Pair<String, String>): JsonObject {
    val conn = URL("https://service.example/api.php?route=$route").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    conn.outputStream.use { it.write(Gson().toJson(body.toMap()).toByteArray()) }
    // HttpURLConnection throws from inputStream on an error status, so a refused call fails the
    // caller instead of returning JSON.
    return conn.inputStream.use { JsonParser.parseString(it.readBytes().decodeToString()).asJsonObject }
}
