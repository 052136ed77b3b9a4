/*
 * Renders one subscription plan as a card: name and length, price, features, platforms, and an
 * action button. The content is built from the account state and the plan passed in at
 * construction, and it is recomposed when the caller supplies new values. The button's outcome
 * depends on sign-in state. A signed-out user flips two dialog flags owned by the caller. A
 * signed-in user's plan id and chosen gateway are handed to the checkout callback.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import com.cylevex.app.util.tvFocusHighlight

import com.cylevex.app.data.model.ClickSubPlan
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState

/**
 * Implements a composable function type, so an instance can be passed wherever composable content
 * is expected. The two MutableState flags belong to the caller and are written, not only read,
 * from here.
 */
private class PlanCardContent(
    private val accountState: AccountUiState,
    private val plan: ClickSubPlan,
    private val onStartCheckout: (planId: String, gateway: String) -> Unit,
    private val showPlansDialog: MutableState<Boolean>,
    private val showAuthDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pushes the plan name to the left edge and the day count to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(plan.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${plan.days} days",
                    color = ClickSubColors.matchGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Currency comes from the account config, not the plan, e.g. currency "USD" with price
            // 5 shows "USD 5".
            Text("${accountState.config.currency} ${plan.price}", color = ClickSubColors.red, fontSize = 19.sp, fontWeight = FontWeight.Black)
            // One bullet line per feature; an empty list adds nothing.
            plan.features.forEach { feat ->
                Text("• $feat", color = ClickSubColors.textSecondary, fontSize = 12.sp)
            }
            Text("Platforms: ${plan.platformsText}", color = ClickSubColors.textMuted, fontSize = 11.sp)
            // The button is disabled while accountState.isSubmitting is true.
            Button(
                onClick = {
                    // Signed-out users are sent to the sign-in dialog instead of checkout
                    if (accountState.user == null) {
                        // Both flags change together so the plans dialog closes as the sign-in
                        // dialog opens.
                        showPlansDialog.value = false
                        showAuthDialog.value = true
                    } else {
                        // Only the first listed gateway is used; an empty list falls back to
                        // "eps".
                        onStartCheckout(plan.id, plan.gateways.firstOrNull() ?: "eps")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountState.isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
            ) { PlanButtonLabel(accountState) }
        }
    }
}

/*
 * Renders one subscription plan as a card: a vertical gradient column with the plan name and
 * duration, a price line, a device-limit badge, a checklist of features and an action button. The
 * highlighted flag changes only the gradient's top color and adds a "POPULAR" pill. A button press
 * is routed by account state: a signed-in user goes to onStartCheckout with the plan id and
 * first gateway, and anyone else goes to onRequestSignIn. While accountState reports a submission in
 * progress, the button is disabled and shows a spinner instead of its label.
 */
/**
 * Holds no state of its own. Everything shown comes from the parameters, and both actions are
 * handed back to the caller through the callbacks.
 */
@Composable
private fun PlanCardContent(
    plan: ClickSubPlan,
    accountState: AccountUiState,
    onRequestSignIn: () -> Unit,
    onStartCheckout: (String, String) -> Unit,
    highlighted: Boolean
) {
    // Background is applied before padding, so the gradient covers the padded edges too. Both
    // gradient variants end in the theme surface color, so only the top tint tells a highlighted
    // card apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = if (highlighted) {
                        listOf(
                            Color(0xFF2B0E12),
                            ClickSubColors.surface
                        )
                    } else {
                        listOf(Color(0xFF181820), ClickSubColors.surface)
                    }
                )
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // SpaceBetween keeps the name block at the left and pushes the pill to the right edge.
        // Without the pill, the name block simply stays at the left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    plan.name,
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "${plan.days} days full access",
                    color = ClickSubColors.textMuted,
                    fontSize = 12.sp
                )
            }
            if (highlighted) {
                Surface(shape = RoundedCornerShape(50), color = ClickSubColors.red) {
                    Text(
                        "POPULAR",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }

        // Bottom alignment puts the small "/ Nd" suffix on the same baseline area as the large
        // price. The suffix's 4dp bottom padding then lifts it slightly.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The price is interpolated without formatting. A price of 150 shows as "৳150".
            Text(
                "৳${plan.price}",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "/ ${plan.days}d",
                color = ClickSubColors.textMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // A maxDevices of 0 is treated as unlimited. Otherwise the plural "s" is added only above
        // one, so 1 gives "1 Device Supported" and 3 gives "3 Devices Supported".
        val devBadge = if (plan.maxDevices == 0) {
            "Unlimited Devices"
        } else {
            "${plan.maxDevices} Device${if (plan.maxDevices > 1) "s" else ""} Supported"
        }
        Surface(
            shape = RoundedCornerShape(50),
            color = Color(0x1F38BDF8),
            border = BorderStroke(1.dp, Color(0x4738BDF8))
        ) {
            Text(
                devBadge,
                color = Color(0xFF6FE39A),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
            )
        }

        // Fallback feature list for plans without their own features
        val displayFeats = if (plan.features.isEmpty()) {
            // This list is used only when plan.features is empty. A plan with even a single
            // feature shows just that feature.
            listOf("Full HD & 4K Streaming", "All Movies, Series & Live TV", "18+ Exclusive Platforms", "Mobile, TV & Web Access")
        } else {
            plan.features
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each feature gets its own row. The icon's null contentDescription leaves only the
            // text to be announced by accessibility services.
            displayFeats.forEach { feat ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = ClickSubColors.matchGreen,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(feat, color = ClickSubColors.white, fontSize = 13.sp)
                }
            }
        }

        // The click lambda is re-created only when the account state, either callback or the plan
        // changes. Because of that, it never checks out with a stale plan id or gateway.
        Button(
            onClick = remember(accountState, onRequestSignIn, onStartCheckout, plan) {
                {
                    // Only a signed-in user checks out, with the first listed gateway ("eps"
                    // when none); everyone else leads to the sign-in request.
                    when {
                        accountState.user != null -> onStartCheckout(plan.id, plan.gateways.firstOrNull() ?: "eps")
                        else -> onRequestSignIn()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .tvFocusHighlight(RoundedCornerShape(10.dp), Color.White),
            enabled = !accountState.isSubmitting,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ClickSubColors.red,
                contentColor = Color.White
            )
        ) {
            // The 18dp spinner replaces the label inside the fixed 46dp button, so the button
            // keeps its height while busy.
            if (accountState.isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text("DETAILS", fontWeight = FontWeight.Black, fontSize = 13.sp)
            }
        }
    }
}

/** A plan row of the subscription list: the card without the highlight. */
@Composable
internal fun PlanItem(plan: ClickSubPlan, accountState: AccountUiState, onRequestSignIn: () -> Unit, onStartCheckout: (String, String) -> Unit) =
    PlanCardContent(plan, accountState, onRequestSignIn, onStartCheckout, highlighted = false)

/** Checkout button label, or a small spinner while a request runs. */
@Composable
internal fun PlanButtonLabel(accountState: AccountUiState) {
    if (accountState.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(if (accountState.user == null) "Sign In to Subscribe" else "Subscribe", fontWeight = FontWeight.Bold)
    }
}
