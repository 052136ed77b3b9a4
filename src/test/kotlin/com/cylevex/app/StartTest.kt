/*
 * Launches the app, goes from the splash to the profile picker, picks Kids and checks that the
 * active profile id kept in preferences becomes kids, writing a screenshot at each stage.
 */
package com.cylevex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun splashThenProfilePickerStoresTheActiveProfile() {
        val scenario = launchApp()
        scenario.screenshot("01-splash")
        rule.waitForText("Who's Watching?")
        scenario.screenshot("02-profiles")
        // ignoreCase, so the label matches in any letter case.
        rule.onAllNodesWithText("Kids", ignoreCase = true)[0].performClick()
        rule.waitForText("Home")
        scenario.screenshot("03-home")
        val prefs = ApplicationProvider.getApplicationContext<ClickSubApp>().preferences
        // Takes the flow's first emitted value.
        assertEquals("kids", runBlocking { prefs.activeProfileIdFlow.first() })
    }
}
