/*
 * Shows a panel where the user types an access code and submits it. The typed text lives in a
 * MutableState that the caller passes in, so each keystroke writes straight into state the caller
 * owns and can read or clear. Submission is handed to the onRedeemCode callback. The button is
 * enabled only while the code is non-blank and the account state reports no submission in
 * progress.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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

/**
 * accountState is captured once at construction, so a changed isSubmitting reaches the button only
 * when a new instance is built with the fresh state. accessCode, by contrast, is read live on
 * every recomposition.
 */
class TvNetflixRedeemCodeContent(
    private val accountState: AccountUiState,
    private val onRedeemCode: (String) -> Unit,
    private val accessCode: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null contentDescription makes the icon decorative for accessibility
                    // services, since the heading text beside it already names the panel.
                    Icon(Icons.Filled.ConfirmationNumber, null, tint = ClickSubColors.red)
                    Text("Redeem Access Code", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                OutlinedTextField(
                    value = accessCode.value,
                    onValueChange = { accessCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Access Code") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = ClickSubColors.red,
                        unfocusedBorderColor = ClickSubColors.border,
                    ),
                )
                // A whitespace-only code such as "  " is blank and keeps the button disabled,
                // while "AB12" with isSubmitting false enables it. While isSubmitting is true, a
                // second tap cannot fire another redeem.
                val redeemEnabled = accessCode.value.isNotBlank() && !accountState.isSubmitting
                OutlinedButton(
                    onClick = { onRedeemCode(accessCode.value) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),
                    enabled = redeemEnabled,
                    border = BorderStroke(1.dp, ClickSubColors.red),
                ) {
                    Text("Redeem Code", color = Color.White)
                }
            }
    }
}
