/*
 * Draws the body of one subscription plan card for a TV screen as a composable function object. An
 * instance holds the plan, the account state and two callbacks, and its invoke lays out a gradient
 * column: the name with a tag, the price, a device-limit badge, the feature list and a subscribe
 * button. PlanTagContent, DevBadgeContent and PlanButtonLabel draw the tag, badge and label,
 * and subscribeAction builds the click handler from the account state and both callbacks.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.ClickSubPlan
import com.cylevex.app.ui.screens.PlanButtonLabel
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

internal class TvPlanCardContent(
    private val highlighted: Boolean,
    private val plan: ClickSubPlan,
    private val accountState: AccountUiState,
    private val onRequestSignIn: () -> Unit,
    private val onStartCheckout: (String, String) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The background is applied before the padding, so the gradient also fills the 16 dp
        // padded edge. Both gradient variants fade into ClickSubColors.surface at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = if (highlighted) listOf(Color(0xFF2B0E12), ClickSubColors.surface)
                        else listOf(Color(0xFF181820), ClickSubColors.surface)
                    )
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Plan name + badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    plan.name,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp
                )
                // RoundedCornerShape(50) rounds by 50 percent, which gives a pill shape. A
                // highlighted card gets a solid red tag, and any other card gets red at 20 percent
                // alpha.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = if (highlighted) ClickSubColors.red else ClickSubColors.red.copy(alpha = 0.2f)
                ) {
                    PlanTagContent(plan)
                }
            }

            // Price
            Text(
                "৳${plan.price}",
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 26.sp
            )

            // Device badge
            val devBadge = if (plan.maxDevices == 0) "Unlimited Devices"
            else "${plan.maxDevices} Device${if (plan.maxDevices > 1) "s" else ""} Supported"
            // The badge text is worked out just above. When maxDevices is 0 it reads "Unlimited
            // Devices". A value of 1 gives "1 Device Supported", and a value of 3 gives "3 Devices
            // Supported", since the plural is added only above 1.
            Surface(shape = RoundedCornerShape(50), color = Color(0x1F38BDF8)) {
                DevBadgeContent(devBadge)
            }

            // Features, with a default list when the plan has none
            val tvFeats = plan.features.ifEmpty {
                // ifEmpty puts in this default list only when plan.features is empty. A plan with
                // any features shows exactly those.
                listOf("Full HD & 4K Streaming", "All Movies, Series & Live TV", "18+ Exclusive Platforms", "Mobile, TV & Web Access")
            }
            tvFeats.forEach { feat ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = ClickSubColors.matchGreen)
                    Spacer(Modifier.width(6.dp))
                    // Each feature is limited to one line and cut off with an ellipsis, so long
                    // text cannot make the card taller.
                    Text(feat, color = ClickSubColors.white, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Subscribe button
            Button(
                onClick = remember(accountState, onRequestSignIn, onStartCheckout, plan) {
                    // Because remember is keyed on these four values, the click lambda is rebuilt
                    // only when one of them changes, and the same instance is reused across other
                    // recompositions. The button is disabled while accountState.isSubmitting is
                    // true.
                    subscribeAction(accountState, onRequestSignIn, onStartCheckout, plan)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                enabled = !accountState.isSubmitting,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ClickSubColors.red,
                    contentColor = Color.White
                )
            ) {
                // The label is taken from the account state, so it can change while a submission
                // is in progress.
                PlanButtonLabel(accountState)
            }
        }
    }
}

@Composable
private fun PlanTagContent(plan: ClickSubPlan) {
    Text("${plan.days} Days", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable
private fun DevBadgeContent(devBadge: String) {
    Text(devBadge, color = Color(0xFF6FE39A), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
}

/** Signed in: checkout with the plan's first gateway ("eps" when none); otherwise the sign-in request. */
private fun subscribeAction(accountState: AccountUiState, onRequestSignIn: () -> Unit, onStartCheckout: (String, String) -> Unit, plan: ClickSubPlan): () -> Unit = {
    if (accountState.user != null) onStartCheckout(plan.id, plan.gateways.firstOrNull() ?: "eps") else onRequestSignIn()
}
