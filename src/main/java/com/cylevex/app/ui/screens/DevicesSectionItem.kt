/*
 * Wraps the account's device list in a full-width bordered card for use as a lazy-list item. It
 * computes a quota label from the account state and passes that label, the device list and both
 * revoke callbacks on to AccountDevicesSection.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.AccountUiState

@Composable
internal fun LazyItemScope.AccountDevicesSectionItem(
    accountState: AccountUiState,
    onRevokeOtherDevices: () -> Unit,
    onRevokeDevice: (ClickSubDevice) -> Unit
) {
    val devices = accountState.devices
    val maxDevicesLimit = accountState.maxDevices
    // When a positive device limit is set, the label shows usage against it: 2 devices with
    // maxDevices 3 gives "2 / 3 Devices". A limit of 0 or below is treated as no limit and gives
    // "2 Active".
    val quotaText = if (maxDevicesLimit > 0) {
        "${devices.size} / $maxDevicesLimit Devices"
    } else {
        "${devices.size} Active"
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = ClickSubColors.surface,
        border = BorderStroke(1.dp, ClickSubColors.border)
    ) {
        // Both revoke callbacks are passed through unchanged, so the caller does the actual
        // revoking.
        DevicesSection(
            devs = devices,
            onRevokeOtherDevices = onRevokeOtherDevices,
            lim = maxDevicesLimit,
            quotaText = quotaText,
            onRevokeDevice = onRevokeDevice
        )
    }
}
