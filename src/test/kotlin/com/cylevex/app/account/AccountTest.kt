package com.cylevex.app.account

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.cylevex.app.MainActivity
import com.cylevex.app.launchToHome
import com.cylevex.app.sidebar
import com.cylevex.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.ShopStandIn

/** The Account tab against the stand-in: sign-in, profile and the access-code refusal. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AccountTest {
    /**
     * An empty rule gives no activity of its own; openSignedOutAccount launches MainActivity for
     * each test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun registerSignOutAndSignInAgain() {
        rule.openSignedOutAccount()
        rule.register("Ana Roe", "ana@example.com", "pass1234")
        rule.button("Sign out").performClick()
        rule.waitForText("Continue with QR Code")
        assertTrue(ShopStandIn.sessions.values.none { it.user.email == "ana@example.com" })

        rule.openForm(rule.button("Account"))
        rule.field("Email", "ana@example.com")
        rule.field("Password", "pass1234")
        rule.button("Sign In").performClick()
        rule.waitForText("Ana Roe")
        // Exactly one session shows that signing in created a single new session after signing out
        // left none.
        assertEquals(1, ShopStandIn.sessions.values.count { it.user.email == "ana@example.com" })
    }

    @Test
    fun editProfile() {
        rule.openSignedOutAccount()
        rule.register("Ben", "ben@example.com", "pass1234")
        rule.button("Edit Profile").performClick()
        rule.field("Full Name", "Ben Stone")
        rule.field("Phone Number", "01700000000")
        // The dialog's save button is scrolled into view before it is clicked.
        rule.button("Save Profile").performScrollTo().performClick()
        rule.waitForText("Profile updated")
        // The profile line joins the email and the saved phone with " · ", so this confirms the
        // new phone reached the panel.
        rule.waitForText("ben@example.com · 01700000000")
        assertEquals("Ben Stone", ShopStandIn.user("ben@example.com")!!.name)
    }

    @Test
    fun refusedAccessCodeShowsWhy() {
        rule.openSignedOutAccount()
        rule.openForm(rule.button("Access Code"))
        rule.field("Access Code", "ABCD-1234")
        rule.button("Redeem Code").performClick()
        rule.waitForText("Invalid or expired access code")
    }
}

/** A button or other clickable outside the sidebar, by its exact text. */
internal fun ComposeTestRule.button(text: String): SemanticsNodeInteraction {
    // The sidebar has entries such as "Account" with the same text, so nodes under the tv_sidebar
    // tag are excluded or the wrong one could be clicked.
    val matcher = hasText(text) and hasClickAction() and !hasAnyAncestor(hasTestTag("tv_sidebar"))
    // If nothing matches within 15 seconds, waitUntil throws. Otherwise the first of possibly
    // several matches is returned.
    waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher)[0]
}

/**
 * Clicks [node], which opens a dialog holding text fields, and gives the new dialog window a fixed
 * width: under Robolectric a wrap-content dialog window around a text field never settles its layout.
 */
internal fun ComposeTestRule.openForm(node: SemanticsNodeInteraction) {
    // Dialogs already showing are recorded so that only dialogs opened by this click are resized.
    val before = ShadowDialog.getShownDialogs().toSet()
    // With auto-advance off, the loop below steps the clock one frame at a time. The finally block
    // turns it back on even if the click throws.
    mainClock.autoAdvance = false
    try {
        node.performClick()
        var fresh = emptyList<android.app.Dialog>()
        // At most 100 frames are stepped. Once a new dialog is found, the remaining iterations do
        // nothing. If no dialog appears, nothing is resized and no error is raised.
        repeat(100) {
            if (fresh.isEmpty()) {
                mainClock.advanceTimeByFrame()
                shadowOf(Looper.getMainLooper()).idle()
                fresh = ShadowDialog.getShownDialogs().filter { it !in before && it.isShowing }
            }
        }
        // The width is fixed at 640 pixels and the height still wraps its content.
        fresh.forEach { it.window!!.setLayout(640, ViewGroup.LayoutParams.WRAP_CONTENT) }
    } finally {
        mainClock.autoAdvance = true
    }
}

/** Replaces the text of the field labelled [label]. */
internal fun ComposeTestRule.field(label: String, text: String) {
    // onNode expects exactly one match, so a label shared by two fields, or missing, fails the
    // step.
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/** Home, then the Account tab, signing out first if an earlier test left a session. */
internal fun ComposeTestRule.openSignedOutAccount(): ActivityScenario<MainActivity> {
    val scenario = launchToHome()
    sidebar("Account").performClick()
    // The tab shows either the signed-out QR option or the signed-in panel, whichever state an
    // earlier test left.
    waitUntil(15_000) {
        onAllNodes(hasText("Continue with QR Code")).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(hasText("Sign out")).fetchSemanticsNodes().isNotEmpty()
    }
    if (onAllNodes(hasText("Sign out")).fetchSemanticsNodes().isNotEmpty()) button("Sign out").performClick()
    waitForText("Continue with QR Code")
    return scenario
}

/** Registers through the account dialog and waits for the signed-in panel. */
internal fun ComposeTestRule.register(name: String, email: String, password: String) {
    // The Account button opens the sign-in dialog, and its register link switches it to the
    // registration form.
    openForm(button("Account"))
    button("New here? Register").performClick()
    field("Full Name", name)
    field("Email", email)
    field("Password", password)
    button("Register").performClick()
    // Seeing the email and then "Sign out" shows the signed-in panel has replaced the dialog.
    waitForText(email)
    waitForText("Sign out")
}
