/*
 * Draws the account panel for the TV screen in one of two modes, chosen by whether `user` is null.
 * The signed-out mode offers QR sign-in, an account dialog and an access-code dialog. The
 * signed-in mode shows a profile header, a subscription card, action buttons and an inline profile
 * editor. Work such as refresh, profile update and logout goes out through the callbacks. Dialog
 * visibility lives in the MutableState flags the caller passes in: the buttons here set those
 * flags, and whatever composes the dialogs must read them. Both modes end with the status and
 * error messages from `accountState`, so results of those callbacks show up here on a later
 * recomposition.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.ui.screens.AccountTextField
import com.cylevex.app.ui.screens.formatExpiryDateOnly
import com.cylevex.app.ui.screens.resolveDaysLeftText
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

/**
 * The class holds only the values and callbacks it was built with, and reads `accountState` at
 * composition time. Build a new instance, or pass a new `accountState`, for the panel to reflect
 * new state. The four MutableState flags are shared with the caller: this class sets
 * `showAuthDialog`, `showRedeemDialog` and `showPaymentsDialog` to true but never resets them,
 * while it both reads and toggles `showEditProfile`.
 */
internal class TvNetflixAccountContent(
    private val user: ClickSubUser?,
    private val accountState: AccountUiState,
    private val onOpenTvQrLogin: () -> Unit,
    private val onClearAccountMessages: () -> Unit,
    private val showAuthDialog: MutableState<Boolean>,
    private val showRedeemDialog: MutableState<Boolean>,
    private val onOpenSubscriptionPage: () -> Unit,
    private val onRefreshAccount: () -> Unit,
    private val showEditProfile: MutableState<Boolean>,
    private val showPaymentsDialog: MutableState<Boolean>,
    private val onUpdateProfile: (name: String, phone: String, currentPassword: String, newPassword: String) -> Unit,
    private val onLogout: (deleteAccount: Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() { Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(Color(0xFF2B0A0D), ClickSubColors.surface)))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null user means nobody is signed in. A non-blank `guestPass` can still grant access
        // without an account, so that pass is checked separately inside this branch.
        if (user == null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(ClickSubColors.red.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.AccountCircle,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = ClickSubColors.red,
                    )
                }
                Column {
                    Text("ClickSub TV Member", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The subtitle switches on `guestPass` alone. A pass whose `guestExpires` is
                    // blank still reads "Access Pass Active".
                    Text(
                        if (accountState.guestPass.isNotBlank()) "Access Pass Active" else "Sign in via QR code, email, or redeem code",
                        color = ClickSubColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // The pass card appears only when `guestPass` is non-blank. Its second line formats
            // `guestExpires` when one is present, and otherwise shows "Active on this TV". For
            // example, a pass with a blank expiry shows that fixed text rather than a formatted
            // date.
            if (accountState.guestPass.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF102A18),
                    border = BorderStroke(1.dp, ClickSubColors.matchGreen.copy(alpha = 0.65f)),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Filled.Verified, contentDescription = null, tint = ClickSubColors.matchGreen, modifier = Modifier.size(18.dp))
                        Column {
                            Text("Access Code Pass", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(
                                if (accountState.guestExpires.isNotBlank()) "Expires ${formatExpiryDateOnly(accountState.guestExpires)}"
                                else "Active on this TV",
                                color = Color(0xFF9AD5AA),
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            // QR sign-in is the only filled button in this mode, which marks it as the primary
            // action. Its `tvFocusHighlight` uses the same 8dp corner radius as the button shape.
            Button(
                onClick = onOpenTvQrLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
            ) {
                Icon(Icons.Filled.QrCode2, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Continue with QR Code", fontWeight = FontWeight.Bold)
            }
            // Each button has `weight(1f)`, so the two split the row width equally whatever their
            // label lengths.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // `onClearAccountMessages` runs before the flag is raised. The status and error
                // lines at the bottom come from `accountState`, so clearing first keeps an earlier
                // result from staying on screen next to the new dialog.
                OutlinedButton(
                    onClick = {
                        onClearAccountMessages()
                        showAuthDialog.value = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) { Text("Account") }
                OutlinedButton(
                    onClick = {
                        onClearAccountMessages()
                        showRedeemDialog.value = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) { Text("Access Code") }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The avatar letter is the first character of the name, uppercased. An empty name
                // gives "", and a name starting with a space gives " ". Both are blank, so
                // `ifBlank` shows "C" instead. For example, "ana" gives "A".
                val initial = user.name.take(1).uppercase()
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(ClickSubColors.red.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(initial.ifBlank { "C" }, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(user.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Icon(Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(16.dp), tint = ClickSubColors.matchGreen)
                    }
                    // Blank entries are dropped before joining, so no dangling separator appears.
                    // With a blank phone only the email shows, and with both blank the line is
                    // empty. A long result is cut to one line with an ellipsis.
                    Text(
                        listOf(user.email, user.phone).filter { it.isNotBlank() }.joinToString(" · "),
                        color = ClickSubColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The account's own expiry takes priority, and the guest pass expiry is used only when
            // `user.expires` is blank. The same resolved value feeds both the formatted date and
            // the days-left text, so the two stay consistent.
            val resolvedExpiry = user.expires.ifBlank { accountState.guestExpires }
            val resolvedExpiryDate = formatExpiryDateOnly(resolvedExpiry)
            val resolvedDaysLeft = resolveDaysLeftText(user.daysLeft, resolvedExpiry)
            // The order of the `when` branches matters. A real plan name wins. The comparison
            // passes `ignoreCase = true`, so "Free account" in any letter case falls through to
            // the next branch. A guest pass then gives "Access Code Pass", and everything else
            // gives "Free User". For example, plan "free account" with a non-blank `guestPass`
            // shows "Access Code Pass".
            val resolvedPlanTitle = when {
                user.plan.isNotBlank() && !user.plan.equals("Free account", true) -> user.plan
                accountState.guestPass.isNotBlank() -> "Access Code Pass"
                else -> "Free User"
            }
            // `activeSub` comes from `accountState`, not from the plan title. It alone picks the
            // card fill, the border color, and green or gold for the days-left text.
            val activeSub = accountState.hasActiveSubscription
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (activeSub) Color(0xFF102A18) else Color(0xFF231618),
                border = BorderStroke(
                    1.dp,
                    if (activeSub) ClickSubColors.matchGreen.copy(alpha = 0.65f) else ClickSubColors.red.copy(alpha = 0.45f),
                ),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Active Subscription", color = ClickSubColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text(resolvedPlanTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Column {
                            Text("Plan Expires", color = ClickSubColors.textSecondary, fontSize = 11.sp)
                            Text(resolvedExpiryDate, color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                        Column {
                            Text("Time Left", color = ClickSubColors.textSecondary, fontSize = 11.sp)
                            Text(
                                resolvedDaysLeft,
                                color = if (activeSub) ClickSubColors.matchGreen else ClickSubColors.gold,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Button(
                    onClick = onOpenSubscriptionPage,
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                ) { Text("Buy Membership") }
                // This uses the same clear-then-open path as the signed-out Access Code button, so
                // the redeem dialog behaves the same whether or not a user is signed in.
                OutlinedButton(
                    onClick = {
                        onClearAccountMessages()
                        showRedeemDialog.value = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) { Text("Access Code") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Pressing this toggles the inline editor. A second press hides it, and that also
                // throws away any unsaved edits, because the form's remembered state leaves the
                // composition.
                OutlinedButton(
                    onClick = { showEditProfile.value = !showEditProfile.value },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) { Text("Edit Profile") }
                // The refresh is requested before the payments flag is set. The dialog opens at
                // once and does not wait for the refresh to finish.
                OutlinedButton(
                    onClick = {
                        onRefreshAccount()
                        showPaymentsDialog.value = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) { Text("Payments") }
            }
            // The editor is composed only while the flag is true. Every `remember` below is
            // dropped when it turns false, so each reopening starts from fresh values.
            if (showEditProfile.value) {
                // Name and phone are keyed on `user`. When a different `user` value arrives, they
                // reset to its name and phone and overwrite any typed edits. The password fields
                // have no key, so they only reset when the editor closes.
                val editName = remember(user) { mutableStateOf(user.name) }
                val editPhone = remember(user) { mutableStateOf(user.phone) }
                val oldPass = remember { mutableStateOf("") }
                val newPass = remember { mutableStateOf("") }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AccountTextField("Full Name", editName.value) { editName.value = it }
                    AccountTextField("Phone Number", editPhone.value, keyboardType = KeyboardType.Phone) { editPhone.value = it }
                    AccountTextField("Current Password (optional)", oldPass.value, isPassword = true) { oldPass.value = it }
                    AccountTextField("New Password (optional)", newPass.value, isPassword = true) { newPass.value = it }
                    // Save sends all four fields as they stand, including blank passwords, to
                    // `onUpdateProfile`. It then closes the editor immediately without waiting for
                    // a result, which also clears the typed passwords. The button is disabled
                    // while `accountState.isSubmitting` is true, which blocks a second submit
                    // during the first.
                    Button(
                        onClick = {
                            onUpdateProfile(editName.value, editPhone.value, oldPass.value, newPass.value)
                            showEditProfile.value = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                        enabled = !accountState.isSubmitting,
                        colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                    ) { Text("Save Profile") }
                }
            }
            // Both buttons call `onLogout`. "Sign out" passes `deleteAccount = false` and "Remove
            // from device" passes `true`. Neither asks for confirmation here.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = { onLogout(false) },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp)),
                ) { Text("Sign out") }
                TextButton(
                    onClick = { onLogout(true) },
                    modifier = Modifier
                        .weight(1f)
                        .tvFocusHighlight(RoundedCornerShape(8.dp)),
                ) { Text("Remove from device") }
            }
        }
        // The message lines render in both modes. A null or blank message is skipped, and status
        // and error can appear together, status first.
        accountState.statusMessage?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = ClickSubColors.matchGreen, fontSize = 12.sp)
        }
        accountState.errorMessage?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp)
        }
    } }
}
