/*
 * Small building blocks of the account pages: the form text field, shortcut, setting and toggle
 * rows, and the guest-pass and subscription-status cards. They hold no state; values come in as
 * parameters and clicks go out through the callbacks.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

/** Single-line field of the account forms; a password field hides what is typed. */
@Composable
internal fun AccountTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = ClickSubColors.textMuted) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = ClickSubColors.red,
            unfocusedBorderColor = ClickSubColors.border
        )
    )
}

/** Tappable row: a tinted icon, a title over a subtitle, and a chevron. */
@Composable
internal fun AccountShortcutRow(icon: ImageVector, iconTint: Color, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, tint = iconTint, modifier = Modifier.size(24.dp))
        AccountRowText(title, subtitle, Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, tint = ClickSubColors.textMuted)
    }
}

/** A shortcut row with the neutral icon tint. */
@Composable
internal fun AccountSettingRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) =
    AccountShortcutRow(icon, ClickSubColors.textSecondary, title, subtitle, onClick)

@Composable
internal fun AccountToggleRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, tint = ClickSubColors.textSecondary, modifier = Modifier.size(24.dp))
        AccountRowText(title, subtitle, Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
            colors = SwitchDefaults.colors(checkedTrackColor = ClickSubColors.red)
        )
    }
}

@Composable
private fun AccountRowText(title: String, subtitle: String, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = ClickSubColors.textSecondary, fontSize = 12.sp, maxLines = 2)
    }
}

/** Access-pass card: a blank guestExpires reads "Active on this device". */
@Composable
internal fun GuestPassContent(accountState: AccountUiState) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Filled.Verified, contentDescription = null, tint = ClickSubColors.matchGreen, modifier = Modifier.size(18.dp))
        Column {
            Text("Access Code Pass", color = Color.White, fontWeight = FontWeight.Bold)
            Text(
                if (accountState.guestExpires.isNotBlank()) "Expires ${formatExpiryDateOnly(accountState.guestExpires)}"
                else "Active on this device",
                color = Color(0xFF9AD5AA),
                fontSize = 12.sp
            )
        }
    }
}

/** Plan name, expiry date and time left; the time left is green while active, gold otherwise. */
@Composable
internal fun SubscriptionStatusContent(daysLeft: String, isActive: Boolean, planTitle: String, expiresDate: String) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Active Subscription", color = ClickSubColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(planTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Column {
                Text("Plan Expires", color = ClickSubColors.textSecondary, fontSize = 11.sp)
                Text(expiresDate, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
            Column {
                Text("Time Left", color = ClickSubColors.textSecondary, fontSize = 11.sp)
                Text(daysLeft, color = if (isActive) ClickSubColors.matchGreen else ClickSubColors.gold, fontWeight = FontWeight.Bold)
            }
        }
    }
}
