package com.cylevex.app.account

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.sidebar
import com.cylevex.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.ShopStandIn

/** Plans and checkout: the payment page opens, and coming back leaves the account unpaid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SubscriptionTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun checkoutOpensThePaymentPageAndResumeLeavesTheAccountUnpaid() {
        val scenario = rule.openSignedOutAccount()
        rule.register("Eve", "eve@example.com", "pass1234")
        rule.sidebar("Premium").performClick()
        rule.waitForText("৳199")
        rule.waitForText("৳499")

        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        rule.button("DETAILS").performClick()
        // peek leaves the intent in place, and nextStartedActivity below removes and returns it.
        rule.waitUntil(15_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URL is also passed as the message, so a failure shows the address that was actually
        // opened.
        assertTrue(intent.dataString!!, intent.dataString!!.startsWith("https://service.example/pay/"))

        // Back from the browser: the resume refreshes the account, which the stand-in never marks paid.
        scenario.moveToState(Lifecycle.State.STARTED)
        // Dropping to STARTED pauses the activity, and returning to RESUMED runs its resume path
        // as a return from the browser would.
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The toast marks that the resume began refreshing the subscription.
        rule.waitUntil(15_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Refreshing subscription status..." }
        rule.sidebar("Account").performClick()
        rule.waitForText("(Free User)")
        assertEquals("free", ShopStandIn.user("eve@example.com")!!.plan)
    }
}
