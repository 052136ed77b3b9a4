/*
 * Renders the account panel either for a guest or for a signed-in user, depending on whether a
 * user object is present, and styles it from the fields of AccountUiState. Dialog and edit-panel
 * visibility lives in MutableState flags owned by the caller. The panel only sets or toggles those
 * flags and forwards every other action through callbacks, so it holds no account logic of its
 * own. Before opening the sign-in or redeem dialog, the message-clearing callback always runs
 * first. The status and error lines at the bottom appear in both branches.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

/** Signed-in / guest account panel. */
class AccountSectionContent(
    private val user: ClickSubUser?,
    private val accountState: AccountUiState,
    private val onOpenTvQrLogin: () -> Unit,
    private val openExternalUrl: (String) -> Unit,
    private val onClearAccountMessages: () -> Unit,
    private val showAuthDialog: MutableState<Boolean>,
    private val showRedeemDialog: MutableState<Boolean>,
    private val showEditProfile: MutableState<Boolean>,
    private val onUpdateProfile: (String, String, String, String) -> Unit,
    private val onOpenSubscriptionPage: () -> Unit,
    private val onRefreshAccount: () -> Unit,
    private val showPaymentsDialog: MutableState<Boolean>,
    private val onLogout: (Boolean) -> Unit,
) {
    /**
     * Being an invoke operator, an instance is called like a composable function. The plain vals
     * are fixed at construction, so a new user or accountState reaches the screen only through a
     * new instance. The MutableState flags are read through .value, so their changes recompose
     * without one.
     */
    @Composable
    operator fun invoke() {
        // The gradient background and 12dp spacing apply to both branches and to the trailing
        // message lines.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(Color(0xFF2B0A0D), ClickSubColors.surface),
                    ),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only a null user selects the guest layout. A non-blank guestPass changes the wording
            // and adds a pass card, but it never switches to the signed-in layout.
            if (user == null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(ClickSubColors.red.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.AccountCircle, null, Modifier.size(32.dp), tint = ClickSubColors.red)
                    }
                    Column(Modifier.weight(1f)) {
                        Text("ClickSub Member Account", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The subtitle changes with guestPass. A pass made only of whitespace
                        // counts as absent because the test uses isNotBlank.
                        Text(
                            if (accountState.guestPass.isNotBlank()) {
                                "Access Pass Active • Sign in to sync across devices"
                            } else {
                                "Sign in with your ClickSub account or redeem an access code"
                            },
                            color = ClickSubColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Uses the same isNotBlank test as the subtitle above, so the card and the "Access
                // Pass Active" wording always appear together.
                if (accountState.guestPass.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFF102A18),
                        border = BorderStroke(1.dp, ClickSubColors.matchGreen.copy(alpha = 0.65f)),
                    ) {
                        GuestPassContent(accountState = accountState)
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Messages are cleared in the same click and before the flag is set. This way
                    // the dialog opens after any earlier status or error has been reset.
                    Button(
                        onClick = {
                            onClearAccountMessages()
                            showAuthDialog.value = true
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                    ) { Text("Sign In") }
                    // Follows the same clear-then-open order as Sign In, but sets the redeem flag
                    // instead.
                    OutlinedButton(
                        onClick = {
                            onClearAccountMessages()
                            showRedeemDialog.value = true
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, ClickSubColors.border),
                    ) { Text("Redeem Code") }
                }
                // The TV login callback is passed straight through, with no message clearing,
                // unlike the two buttons above.
                OutlinedButton(
                    onClick = onOpenTvQrLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusHighlight(shape = RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, ClickSubColors.border),
                ) {
                    Text("Sign in with TV code")
                }
                // ifBlank uses the configured support URL unless it is empty or only whitespace,
                // and otherwise falls back to the built-in link. The signed-in branch repeats the
                // same logic further down.
                Button(
                    onClick = {
                        val wa = accountState.config.supportUrl.ifBlank {
                            "https://wa.me/?text=Hello%20ClickSub%20Support"
                        }
                        openExternalUrl(wa)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusHighlight(shape = RoundedCornerShape(8.dp), borderColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A), contentColor = Color.White),
                ) {
                    Text("Contact Support")
                }
            } else {
                // This is the signed-in branch. Here user is smart-cast to non-null, so its fields
                // are read without safe calls.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(ClickSubColors.red.copy(alpha = 0.25f))
                            .border(1.5.dp, ClickSubColors.red, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A non-blank avatar is loaded by Coil's AsyncImage and cropped into the
                        // circle by the clip on the Box. Otherwise a one-letter initial is drawn.
                        if (user.avatar.isNotBlank()) {
                            AsyncImage(
                                model = user.avatar,
                                contentDescription = user.name,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // take(1) keeps at most the first character. Example: "maria" becomes
                            // "M". An empty name gives "", and a name starting with a space gives
                            // " "; both are blank, so "C" is shown.
                            Text(
                                user.name.take(1).uppercase().ifBlank { "C" },
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // maxLines = 1 with an ellipsis keeps a long name from pushing the
                            // badge off the row.
                            Text(
                                user.name,
                                color = Color.White,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The badge is always shown for a signed-in user and is not tied to
                            // any field of user or accountState.
                            Icon(
                                Icons.Default.Verified,
                                null,
                                Modifier.size(16.dp),
                                tint = ClickSubColors.matchGreen,
                            )
                        }
                        // Email and phone are joined only when both are present. Example: email
                        // "E" and phone "P" give "E · P", phone alone gives "P", and neither gives
                        // an empty line.
                        Text(
                            text = buildString {
                                if (user.email.isNotBlank()) append(user.email)
                                if (user.phone.isNotBlank()) {
                                    // isNotEmpty checks the builder's contents so far. The
                                    // separator is therefore added only if the email was appended.
                                    if (isNotEmpty()) append(" · ")
                                    append(user.phone)
                                }
                            },
                            color = ClickSubColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The user's own expiry wins; the guest expiry is used only when it is blank. The
                // same raw value feeds both the date and the days-left text, so the two cannot
                // come from different sources.
                val expiresRaw = user.expires.ifBlank { accountState.guestExpires }
                val expiresDisplay = formatExpiryDateOnly(expiresRaw)
                val daysLeftDisplay = resolveDaysLeftText(user.daysLeft, expiresRaw)
                // Precedence runs in order. First comes a real plan name, meaning one that is not
                // blank and not "Free account" in any letter case. Next, any guest pass gives
                // "Access Code Pass". Everything else falls to "Free User". Example: a plan of
                // "FREE ACCOUNT" plus a guest pass shows "Access Code Pass".
                val planTitleDisplay = when {
                    user.plan.isNotBlank() && !user.plan.equals("Free account", ignoreCase = true) -> user.plan
                    accountState.guestPass.isNotBlank() -> "Access Code Pass"
                    else -> "Free User"
                }
                // Colour and border follow hasActiveSubscription alone, not the days-left or
                // expiry values passed to the content.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = if (accountState.hasActiveSubscription) Color(0xFF102A18) else Color(0xFF231618),
                    border = BorderStroke(
                        1.dp,
                        if (accountState.hasActiveSubscription) {
                            ClickSubColors.matchGreen.copy(alpha = 0.65f)
                        } else {
                            ClickSubColors.red.copy(alpha = 0.45f)
                        },
                    ),
                ) {
                    SubscriptionStatusContent(
                        daysLeft = daysLeftDisplay,
                        isActive = accountState.hasActiveSubscription,
                        planTitle = planTitleDisplay,
                        expiresDate = expiresDisplay,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Toggling rather than setting lets the same button both open and close the
                    // edit panel.
                    OutlinedButton(
                        onClick = { showEditProfile.value = !showEditProfile.value },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, ClickSubColors.border),
                    ) {
                        Text("Edit Profile")
                    }
                    // Opens the redeem dialog with the same clear-then-open order as in the guest
                    // branch.
                    OutlinedButton(
                        onClick = {
                            onClearAccountMessages()
                            showRedeemDialog.value = true
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, ClickSubColors.border),
                    ) {
                        Text("Redeem Code")
                    }
                }
                // All four fields are remembered inside this if block. When the panel closes they
                // leave composition and are dropped, so reopening starts from the user's current
                // name and phone and from empty password fields.
                if (showEditProfile.value) {
                    // Keyed on user, so a new user object reseeds the name and phone even while
                    // the panel stays open. The password fields below carry no key.
                    var editName by remember(user) { mutableStateOf(user.name) }
                    var editPhone by remember(user) { mutableStateOf(user.phone) }
                    var oldPass by remember { mutableStateOf("") }
                    var newPass by remember { mutableStateOf("") }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.35f))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        AccountTextField("Full Name", editName) { editName = it }
                        AccountTextField("Phone Number", editPhone, keyboardType = KeyboardType.Phone) { editPhone = it }
                        AccountTextField("Current Password (optional)", oldPass, isPassword = true) { oldPass = it }
                        AccountTextField("New Password (optional)", newPass, isPassword = true) { newPass = it }
                        // All four values are sent as typed, including empty passwords; their
                        // meaning is left to onUpdateProfile. The panel closes in the same click
                        // without waiting for any result. The button is disabled while
                        // accountState.isSubmitting is true.
                        Button(
                            onClick = {
                                onUpdateProfile(editName, editPhone, oldPass, newPass)
                                showEditProfile.value = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !accountState.isSubmitting,
                            colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                        ) { Text("Save Changes") }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opening the subscription page is forwarded unchanged; this panel sets no
                    // flag for it.
                    Button(
                        onClick = onOpenSubscriptionPage,
                        modifier = Modifier
                            .weight(1f)
                            .tvFocusHighlight(shape = RoundedCornerShape(8.dp)),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                    ) { Text("Subscription") }
                    // The refresh callback runs first and the dialog flag is set right after, in
                    // one click. The dialog does not wait on the refresh.
                    OutlinedButton(
                        onClick = {
                            onRefreshAccount()
                            showPaymentsDialog.value = true
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, ClickSubColors.border),
                    ) { Text("Payments") }
                }
                // Uses the same support-link fallback as the guest branch, so both branches open
                // the same destination for the same config.
                Button(
                    onClick = {
                        val wa = accountState.config.supportUrl.ifBlank {
                            "https://wa.me/?text=Hello%20ClickSub%20Support"
                        }
                        openExternalUrl(wa)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusHighlight(shape = RoundedCornerShape(8.dp), borderColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A), contentColor = Color.White),
                ) {
                    Text("Contact Support")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The Boolean passed to onLogout is the only difference between the two
                    // buttons: false for Sign Out, true for Switch Account. What the flag does is
                    // decided by the caller.
                    TextButton(onClick = { onLogout(false) }, modifier = Modifier.weight(1f)) { Text("Sign Out") }
                    TextButton(onClick = { onLogout(true) }, modifier = Modifier.weight(1f)) { Text("Switch Account") }
                }
            }
            // Placed after both branches, so messages show for guests and signed-in users alike. A
            // null or blank message is suppressed, and when both are set the status line comes
            // first, above the error.
            accountState.statusMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = ClickSubColors.matchGreen, fontSize = 12.sp)
            }
            accountState.errorMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp)
            }
        }
    }
}
