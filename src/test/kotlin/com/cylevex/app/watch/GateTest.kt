/*
 * Drives the app's UI under Robolectric to check the subscription gate on Play. A signed-out user
 * gets the sign-in dialog. After registering through that dialog on the free plan, the next Play
 * shows the subscription prompt, which leads to the plans page.
 */
package com.cylevex.app.watch

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import com.cylevex.app.clickText
import com.cylevex.app.screenshot
import com.cylevex.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The subscription gate on Play: sign-in for an unsigned user, the plans page for an unpaid one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h900dp-land-mdpi")
class GateTest {
    /**
     * An empty compose rule: launchToHomeWithoutDialogs launches the activity, and the rule then
     * drives it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun unsignedUserIsAskedToSignInAndUnpaidUserIsSentToPlans() {
        val scenario = rule.launchToHomeWithoutDialogs()
        rule.openTitle("Steel Harbor")
        rule.clickText("Play Now")
        rule.waitForText("New here? Register")
        scenario.screenshot("gate-sign-in")

        // Register through the same dialog: signed in, but on the free plan.
        rule.clickText("New here? Register")
        // The register form has an extra Full Name field; fillCredentials fills only the email and
        // password.
        rule.onNode(hasSetTextAction() and hasText("Full Name")).performTextInput("Una Free")
        rule.fillCredentials("unpaid@example.com")
        rule.submitAuthDialog("Register")

        // The dialog closed with the user signed in, but a free plan gives no active subscription,
        // so this Play stops at the prompt.
        rule.clickText("Play Now")
        rule.waitForText("Subscription required")
        rule.clickText("View plans")
        rule.waitForText("Basic")
        scenario.screenshot("gate-plans")
    }
}
