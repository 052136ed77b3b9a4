/*
 * Renders the Account screen's card of logged-in devices for a TV layout, drawn from the devices
 * and device limit in AccountUiState. A header shows a count badge, then each device becomes a
 * tinted row whose icon depends on its client type. Revoking a single device and signing out all
 * others are not handled here; both are passed back out through the two callbacks given to the
 * constructor. The card is drawn by calling the instance as a composable function.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.screens.DeviceCardContent
import com.cylevex.app.ui.viewmodel.AccountUiState
import com.cylevex.app.util.tvFocusHighlight

/** Device rows + "sign out other devices" action in the Account list. */
internal class AccountDevicesItem(
    private val accountState: AccountUiState,
    private val onRevokeOtherDevices: () -> Unit,
    private val onRevokeDevice: (ClickSubDevice) -> Unit
) {
    /**
     * Reads devices and maxDevices from the state captured at construction, so a new
     * AccountDevicesItem must be built for the card to show updated data.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val devices = accountState.devices
        val maxDevices = accountState.maxDevices
        // A positive limit gives a ratio, e.g. 2 devices with maxDevices 3 shows "2 / 3 Devices";
        // a limit of 0 or below shows "2 Active".
        val countLabel = if (maxDevices > 0) "${devices.size} / $maxDevices Devices" else "${devices.size} Active"

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = ClickSubColors.surface,
            border = BorderStroke(1.dp, ClickSubColors.border)
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Logged-in Devices", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)

                    // The Int overload of RoundedCornerShape takes a percentage, so 50 rounds the
                    // ends fully into a pill.
                    Surface(shape = RoundedCornerShape(50), color = Color(0x1F38BDF8)) {
                        Text(countLabel, color = ClickSubColors.textMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                    }
                }

                // An empty list shows only this text, so neither device rows nor the sign-out
                // button appear.
                if (devices.isEmpty()) {
                    Text("Loading devices...", color = ClickSubColors.textMuted, fontSize = 12.sp)
                } else {
                    // The icon depends on an exact match on the client string; any other value,
                    // including a different case such as "TV", falls back to the Public icon.
                    devices.forEach { device ->
                        val icon = when {
                            device.client == "tv" -> Icons.Filled.Tv
                            device.client == "mobile" -> Icons.Filled.PhoneAndroid
                            else -> Icons.Filled.Public
                        }
                        // The current device gets its own fill and border colours so it stands out
                        // from the other rows.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = if (device.current) Color(0x1422C55E) else Color(0xFF14141C),
                            border = BorderStroke(1.dp, if (device.current) Color(0x6622C55E) else ClickSubColors.border)
                        ) {
                            // Every row gets the same revoke callback, together with its own
                            // device.
                            DeviceCardContent(device, icon, onRevokeDevice)
                        }
                    }

                    // Shown only when two or more devices are listed; with a single row the button
                    // is hidden.
                    if (devices.size > 1) {
                        OutlinedButton(
                            onClick = onRevokeOtherDevices,                            modifier = Modifier
                                .fillMaxWidth().tvFocusHighlight(RoundedCornerShape(8.dp), Color.White),

                            border = BorderStroke(1.dp, ClickSubColors.border)
                        ) {
                            Text("Sign Out Other Devices", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
