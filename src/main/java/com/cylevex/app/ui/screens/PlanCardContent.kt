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
