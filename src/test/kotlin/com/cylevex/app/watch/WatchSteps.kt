// Steps shared by the watch and downloads tests: opening a title, signing in through the gate's
// dialog, and an account made on the stand-in through its register route.
package com.cylevex.app.watch

import androidx.compose.ui.test.hasClickAction
import androidx.test.core.app.ActivityScenario
import com.cylevex.app.MainActivity
import com.cylevex.app.clickText
import com.cylevex.app.launchToHome
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cylevex.app.waitForText
import java.net.HttpURLConnection
import java.net.URL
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

/** Opens a title from the home rails (all in view on a w1280dp-h900dp screen) and waits for its detail's play button. */
fun ComposeTestRule.openTitle(title: String) {
    waitForText(title, 20_000, substring = false)
    onAllNodesWithText(title)[0].performClick()
    waitForText("Play Now", 20_000)
}

fun ComposeTestRule.fillCredentials(email: String) {
    onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Password")).performTextInput(PASSWORD)
}

/** Presses the sign-in dialog's button with this label and waits for the dialog to close. */
fun ComposeTestRule.submitAuthDialog(button: String) {
    onNode(hasText(button) and hasClickAction()).performClick()
    waitUntil(15_000) { onAllNodes(hasSetTextAction() and hasText("Email")).fetchSemanticsNodes().isEmpty() }
}

/** Registers an account through the stand-in's route and makes it paid (test code only). */
fun registerPaidUser(email: String) {
    StubServers.start()
    val conn = URL("https://service.example/api.php?route=auth/register").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    conn.outputStream.use { it.write("""{"name":"Tess","email":"$email","password":"$PASSWORD"}""".toByteArray()) }
    check(conn.responseCode == 200) { "register: ${conn.responseCode}" }
    ShopStandIn.user(email)!!.apply { plan = "Premium"; expires = "2099-12-31" }
}
