package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.ui.screens.computeDaysLeftFromDate
import com.cylevex.app.ui.screens.formatExpiryDateOnly
import com.cylevex.app.ui.screens.resolveDaysLeftText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rules the subscription gate and the account screens rest on. */
class AccountRulesTest {

    private fun day(offset: Int, time: String = ""): String {
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time) + time
    }

    private fun gold(daysLeft: String, expires: String = "") =
        ClickSubUser(id = "u1", plan = "Gold", daysLeft = daysLeft, expires = expires)

    @Test
    fun hasActiveSubscription() {
        // Nobody signed in, no pass.
        assertFalse(AccountUiState().hasActiveSubscription)
        // Any guest pass opens the gate, whatever its expiry.
        assertTrue(AccountUiState(guestPass = "P1").hasActiveSubscription)
        assertTrue(AccountUiState(guestPass = "P1", guestExpires = day(-5)).hasActiveSubscription)
        // A paid plan with days left.
        assertTrue(AccountUiState(user = gold("30")).hasActiveSubscription)
        // Free or blank plans never count, in any letter case.
        assertFalse(AccountUiState(user = gold("30").copy(plan = "FREE")).hasActiveSubscription)
        assertFalse(AccountUiState(user = gold("30").copy(plan = "free account")).hasActiveSubscription)
        assertFalse(AccountUiState(user = gold("30").copy(plan = "")).hasActiveSubscription)
        // daysLeft 0: the expiry date decides.
        assertFalse(AccountUiState(user = gold("0", day(-1))).hasActiveSubscription)
        assertTrue(AccountUiState(user = gold("0", day(3))).hasActiveSubscription)
        // A blank user expiry falls back to the guest expiry.
        assertTrue(AccountUiState(user = gold("0"), guestExpires = day(3)).hasActiveSubscription)
        assertFalse(AccountUiState(user = gold("0"), guestExpires = day(-3)).hasActiveSubscription)
        // A blank daysLeft counts as unexpired, even with a past date.
        assertTrue(AccountUiState(user = gold("", day(-10))).hasActiveSubscription)
    }

    @Test
    fun daysLeft() {
        assertNull(computeDaysLeftFromDate(""))
        assertNull(computeDaysLeftFromDate("soon"))
        assertEquals(0, computeDaysLeftFromDate(day(0)))
        assertEquals(10, computeDaysLeftFromDate(day(10)))
        assertEquals(3, computeDaysLeftFromDate(day(3, " 23:59:59")))
        assertEquals(-1, computeDaysLeftFromDate(day(-1)))

        // The server's positive count wins; otherwise the date; a text count is shown as it is.
        assertEquals("30 days", resolveDaysLeftText("30", day(2)))
        assertEquals("5 days", resolveDaysLeftText("", day(5)))
        assertEquals("2 days", resolveDaysLeftText("0", day(2)))
        assertEquals("Expired", resolveDaysLeftText("0", day(-2)))
        assertEquals("Expired", resolveDaysLeftText("", day(-2)))
        assertEquals("Lifetime", resolveDaysLeftText("Lifetime", ""))
        assertEquals("", resolveDaysLeftText("", ""))

        assertEquals("2025-03-01", formatExpiryDateOnly("2025-03-01 23:59:59"))
        assertEquals("2025-03-01", formatExpiryDateOnly("2025-03-01"))
        assertEquals("", formatExpiryDateOnly(""))
    }
}
