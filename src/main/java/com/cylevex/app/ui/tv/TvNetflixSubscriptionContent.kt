/*
 * Draws a single TV banner row that shows subscription status. The status comes entirely from the
 * caller's parameters, and nothing is remembered between recompositions. The `active` flag picks
 * the background gradient, the icon, its tint and both text lines. A Login button appears at the
 * trailing edge only when the account state has no user, and pressing it just invokes the caller's
 * sign-in callback.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

/**
 * `pkg`, `daysLeft` and `expiryDate` appear only when `active` is true, and `blockedNotice`
 * matters only when it is false. From `accountState`, only its `user` is read.
 */
@Composable
internal fun TvNetflixSubscriptionContent(
    active: Boolean,
    accountState: AccountUiState,
    onRequestSignIn: () -> Unit,
    pkg: String,
    daysLeft: String,
    expiryDate: String,
    blockedNotice: Boolean
) {
    // Background comes before padding in the modifier chain, so the gradient also fills the 18dp
    // padded area. SpaceBetween pushes the status block and the optional button to opposite ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    if (active) listOf(Color(0xFF0A2E1A), Color(0xFF14181F))
                    else listOf(Color(0xFF3A090F), Color(0xFF14141A))
                )
            )
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1f gives the status block all width the button does not take, so the button keeps
        // its natural size at the far end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Left undescribed for accessibility because the text beside it already states the
            // status.
            Icon(
                imageVector = if (active) Icons.Default.WorkspacePremium else Icons.Default.Lock,
                contentDescription = null,
                tint = if (active) Color(0xFFFFD54F) else ClickSubColors.red,
                modifier = Modifier.size(32.dp)
            )
            Column {
                Text(
                    text = when {
                        // Branch order decides the headline. When `active` is true,
                        // `blockedNotice` is never consulted. For example, active=true with
                        // daysLeft="30" shows "pkg • 30 Days Left", while active=true with a blank
                        // daysLeft shows just `pkg`.
                        active && daysLeft.isNotBlank() -> "$pkg • $daysLeft Days Left"
                        active -> pkg
                        // When inactive and `blockedNotice` is true, extra escaped text follows a
                        // bullet after the same free-user label used by the else branch.
                        blockedNotice -> "\u09ab\u09cd\u09b0\u09bf \u0987\u0989\u099c\u09be\u09b0 (Free User) \u2022 \u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8"
                        else -> "\u09ab\u09cd\u09b0\u09bf \u0987\u0989\u099c\u09be\u09b0 (Free User)"
                    },
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = if (active) {
                        // A blank `expiryDate` leaves plain "Package active". A non-blank one adds
                        // " • Valid until: " followed by the date exactly as passed in.
                        buildString {
                            append("Package active")
                            if (expiryDate.isNotBlank()) append(" • Valid until: $expiryDate")
                        }
                    } else {
                        "\u0986\u09aa\u09a8\u09be\u09b0 \u0995\u09cb\u09a8\u09cb \u09b8\u09be\u09ac\u09b8\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u0995\u09c7\u09a8\u09be \u09a8\u09c7\u0987 , \u0985\u09a8\u09c1\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09c7 \u09b2\u0997\u0987\u09a8 \u0995\u09b0\u09c7 \u09b8\u09be\u09ac\u09b8\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u0995\u09bf\u09a8\u09c1\u09a8 \u0985\u09a5\u09ac\u09be \u098f\u0995\u09b8\u09c7\u09b8\u0995\u09cb\u09a1 \u09a6\u09bf\u09df\u09c7 \u09b8\u09be\u09ac\u09b8\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09c1\u09a8 \u0964"
                    },
                    color = ClickSubColors.textSecondary,
                    fontSize = 12.5.sp
                )
            }
        }

        // This check ignores `active`, so an active package with no signed-in user still shows
        // Login.
        if (accountState.user == null) {
            Button(
                onClick = onRequestSignIn,
                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp), ClickSubColors.red),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
            ) { Text("Login") }
        }
    }
}
