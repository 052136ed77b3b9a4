package com.cylevex.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cylevex.app.sidebar
import com.cylevex.app.standIn
import com.cylevex.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShopStandIn

/** The signed-in devices on the Account tab: a second session is listed and revoked from the TV. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DevicesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun listsDevicesAndRevokesAnother() {
        rule.openSignedOutAccount()
        rule.register("Cara", "cara@example.com", "pass1234")
        // The same account signs in on a phone.
        standIn("auth/login", "email" to "cara@example.com", "password" to "pass1234", "sid" to "phone-1", "device" to "Phone", "client" to "mobile")
        // Leaving and re-entering the tab reloads the list.
        rule.sidebar("Home").performClick()
        rule.sidebar("Account").performClick()
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Sign Out Other Devices"))
        rule.waitForText("2 / 2 Devices")
        rule.waitForText("(This device)")

        // The phone's row is listed after this device's.
        rule.onAllNodes(hasText("Sign Out") and hasClickAction())[1].performClick()
        rule.waitForText("1 / 2 Devices")
        assertEquals(listOf("tv"), ShopStandIn.sessions.values.filter { it.user.email == "cara@example.com" }.map { it.client })
    }
}
