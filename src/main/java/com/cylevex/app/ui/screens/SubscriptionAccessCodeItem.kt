/*
 * Renders a bordered card inside a lazy list where the user types a code and submits it. The typed
 * text lives in a MutableState owned by the caller, so it survives recomposition of this item and
 * the caller can read or reset it; this item only writes keystrokes into it. Pressing the button
 * hands the current text to onRedeemCode. The isSubmitting flag on the account state disables the
 * button while a submission is in progress.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

// List item that lets the user enter and redeem a voucher / access code.
@Composable
internal fun LazyItemScope.SubscriptionAccessCodeItem(
    accountState: AccountUiState,
    onRedeemCode: (String) -> Unit,
    accessCode: MutableState<String>
) {
    // The card fills the width of the list row and has rounded corners and a 1 dp border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = ClickSubColors.surface,
        border = BorderStroke(1.dp, ClickSubColors.border)
    ) {
        // The 16 dp padding keeps content off the border, and spacedBy puts 10 dp between the
        // header, the field and the button.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The null contentDescription makes screen readers skip the icon, because the
                // header text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Filled.ConfirmationNumber,
                    contentDescription = null,
                    tint = ClickSubColors.red
                )
                Text(
                    "Have a Voucher / Access Code?",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The field shows accessCode.value, and each edit writes back to it, which recomposes
            // this item and re-checks whether the button is enabled. singleLine keeps Enter from
            // inserting line breaks.
            OutlinedTextField(
                value = accessCode.value,
                onValueChange = { accessCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Enter access code", color = ClickSubColors.textMuted) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = ClickSubColors.red,
                    unfocusedBorderColor = ClickSubColors.border
                )
            )
            // The button is enabled only when the text holds a non-whitespace character and no
            // submission is running: "   " keeps it disabled, while "ABC" enables it unless
            // isSubmitting is true. onRedeemCode receives the raw text without trimming.
            OutlinedButton(
                onClick = { onRedeemCode(accessCode.value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusHighlight(RoundedCornerShape(10.dp)),
                enabled = accessCode.value.isNotBlank() && !accountState.isSubmitting,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, ClickSubColors.red)
            ) {
                // The label uses the same red as the button border, so the text reads as part of
                // the outlined control.
                Text("Redeem", color = ClickSubColors.red, fontWeight = FontWeight.Bold)
            }
        }
    }
}
