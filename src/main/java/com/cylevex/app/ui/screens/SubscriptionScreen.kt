/*
 * Shows a subscription screen as stateless Compose UI built from AccountUiState, and hands every
 * user action back through the callbacks it receives. When it first appears it asks for the plan
 * list. Whenever the state carries a redirect URL, it marks that URL as consumed and opens it in
 * another activity. Below a top bar, a lazy list adds each section only when the matching state
 * field has content. The typed access code is the only state kept here, and it is passed down to
 * the redeem section.
 */
package com.cylevex.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.tv.TvNetflixSubscriptionContent
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

@Composable
fun SubscriptionScreen(
    accountState: AccountUiState, blockedNotice: Boolean,
    onBack: () -> Unit, onRefreshPlans: () -> Unit,
    onStartCheckout: (String, String) -> Unit,
    onConsumeRedirect: () -> Unit,
    onRedeemCode: (String) -> Unit,
    onRequestSignIn: () -> Unit,
) {
    val context = LocalContext.current
    // The remembered code survives recomposition but is reset when the screen leaves composition.
    val accessCode = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition. The refresh button calls the same callback.
    LaunchedEffect(Unit) { onRefreshPlans() }

    // The effect restarts only when the URL value changes, so the same URL left in state does not
    // open twice.
    LaunchedEffect(accountState.pendingRedirectUrl) {
        val url = accountState.pendingRedirectUrl
        if (!url.isNullOrBlank()) {
            // The consume callback is called before the launch, so the redirect counts as handled
            // even if no activity opens.
            onConsumeRedirect()
            // runCatching swallows launch failures, such as no app being able to handle the URI,
            // so a bad URL cannot crash the screen.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ClickSubColors.black).statusBarsPadding(),
    ) {
        // Top Bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.tvFocusHighlight(shape = CircleShape),
            ) { Icon(Icons.Outlined.ArrowBack, "Back", tint = ClickSubColors.white) }

            // The weight lets the title column take the leftover width, which pushes the refresh
            // button to the far edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("ClickSub Premium", color = ClickSubColors.white, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                Text("Unlock all ১৮+ platforms & exclusive streams", color = ClickSubColors.textMuted, fontSize = 12.sp)
            }

            IconButton(
                onClick = onRefreshPlans,
                modifier = Modifier.tvFocusHighlight(shape = CircleShape),
            ) { Icon(Icons.Outlined.Refresh, "Refresh", tint = ClickSubColors.white) }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                HeaderSection(accountState, blockedNotice, onRequestSignIn, context)
            }

            // A null, empty or whitespace-only message adds no item.
            if (accountState.statusMessage.isNullOrBlank().not()) {
                item {
                    StatusMessage(accountState)
                }
            }

            if (accountState.errorMessage.isNullOrBlank().not()) {
                item {
                    ErrorMessage(accountState)
                }
            }

            // With no plans, a single placeholder item takes the place of the plan rows.
            if (accountState.plans.isEmpty()) {
                item {
                    EmptyPlans()
                }
            } else {
                // Keying rows by plan id keeps each row's identity across refreshes. The ids must
                // be unique, because Compose rejects duplicate keys in one list.
                itemsIndexed(accountState.plans, key = { _, p -> p.id }) { _, plan ->
                    PlanItem(plan, accountState, onRequestSignIn, onStartCheckout)
                }
            }

            item {
                // The code's state holder is passed down, so edits come back to the state held in
                // this screen.
                SubscriptionAccessCodeItem(accountState, onRedeemCode, accessCode)
            }

            // The payments notice appears only when at least one payment exists.
            if (accountState.payments.isNotEmpty()) {
                item {
                    PaymentsNotice(accountState)
                }
            }
        }
    }
}

/** Status banner: plan, days left and expiry when active, the "subscription required" notice otherwise. */
@Composable
private fun HeaderSection(accountState: AccountUiState, blockedNotice: Boolean, onRequestSignIn: () -> Unit, context: Context) {
    val user = accountState.user
    val expires = user?.expires.orEmpty().ifBlank { accountState.guestExpires }
    TvNetflixSubscriptionContent(
        active = accountState.hasActiveSubscription,
        accountState = accountState,
        onRequestSignIn = onRequestSignIn,
        pkg = user?.plan?.ifBlank { null } ?: "Access Code Pass",
        daysLeft = user?.daysLeft.orEmpty().ifBlank { computeDaysLeftFromDate(expires)?.toString().orEmpty() },
        expiryDate = formatExpiryDateOnly(expires),
        blockedNotice = blockedNotice,
    )
}

@Composable
private fun StatusMessage(accountState: AccountUiState) {
    Text(accountState.statusMessage.orEmpty(), color = ClickSubColors.matchGreen, fontSize = 13.sp)
}

@Composable
private fun ErrorMessage(accountState: AccountUiState) {
    Text(accountState.errorMessage.orEmpty(), color = Color(0xFFFF6B6B), fontSize = 13.sp)
}

@Composable
private fun EmptyPlans() {
    Text("No plans available right now. Tap refresh to try again.", color = ClickSubColors.textMuted, fontSize = 13.sp)
}

/** Payment history, one line per payment. */
@Composable
private fun PaymentsNotice(accountState: AccountUiState) {
    Column(
        modifier = Modifier.fillMaxWidth().background(ClickSubColors.surface, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Payment History", color = ClickSubColors.white, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        accountState.payments.forEach { payment ->
            Text("${payment.plan} • ${payment.amount} • ${payment.status} • ${payment.created}", color = ClickSubColors.textSecondary, fontSize = 12.sp)
        }
    }
}
