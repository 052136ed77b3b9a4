/*
 * Renders a device-management panel with a header showing the device limit and a quota badge, one
 * card per signed-in session, and a button to sign out the other sessions. It holds no state: all
 * data comes from the caller, and clicks go back through onRevokeDevice and onRevokeOtherDevices.
 * An empty list is treated as still loading.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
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

@Composable
fun DevicesSection(
    devs: List<ClickSubDevice>,
    onRevokeOtherDevices: () -> Unit,
    lim: Int,
    quotaText: String,
    onRevokeDevice: (ClickSubDevice) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Logged-in Devices", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
                // The subtitle depends on lim: zero or below shows the generic text, 1 gives "up
                // to 1 device" and 3 gives "up to 3 devices".
                Text(
                    if (lim > 0) "Your package supports up to $lim device${if (lim > 1) "s" else ""} at once" else "Manage devices signed into your account",
                    fontSize = 11.sp, color = ClickSubColors.textMuted
                )
            }
            Surface(shape = RoundedCornerShape(50), color = Color(0x1F38BDF8)) {
                // quotaText is passed to the badge as is, with no formatting here.
                DeviceQuotaCountBadge(quota = quotaText)
            }
        }

        // An empty list always shows the loading text, so this panel never shows a separate
        // message for having no sessions at all.
        if (devs.isEmpty()) {
            Text("Loading active sessions...", fontSize = 12.sp, color = ClickSubColors.textSecondary)
        } else {
            devs.forEach { dev ->
                val icon = when {
                    // client is matched as an exact string, so only "tv" and "mobile" get their
                    // own icons. Any other value, including other casing, gets the globe icon.
                    dev.client == "tv"     -> Icons.Default.Tv
                    dev.client == "mobile" -> Icons.Default.PhoneAndroid
                    else                   -> Icons.Default.Public
                }
                // The session flagged current gets a green fill and border so it stands apart from
                // the others.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(10.dp),
                    color    = if (dev.current) Color(0x1422C55E) else Color(0xFF14141C),
                    border   = BorderStroke(1.dp, if (dev.current) Color(0x6622C55E) else ClickSubColors.border)
                ) {
                    // The chosen icon and the per-device revoke callback are handed on to
                    // DeviceCardContent.
                    DeviceCardContent(dev, icon, onRevokeDevice)
                }
            }
            // The bulk button appears only when there are two or more sessions, because with one
            // there are no other devices to revoke.
            if (devs.size > 1) {
                OutlinedButton(onClick = onRevokeOtherDevices, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, ClickSubColors.border)) {
                    RevokeOthersLabel()
                }
            }
        }
    }
}

@Composable
private fun DeviceQuotaCountBadge(quota: String) {
    Text(quota, color = ClickSubColors.textMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

/** One session row: client icon, device name over its IP and last use, and a revoke button. */
@Composable
internal fun DeviceCardContent(dev: ClickSubDevice, icon: ImageVector, onRevokeDevice: (ClickSubDevice) -> Unit) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, tint = if (dev.current) ClickSubColors.matchGreen else ClickSubColors.textSecondary, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f)) {
            Text(dev.device + if (dev.current) " (This device)" else "", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(listOf(dev.ip, dev.lastUsed).filter { it.isNotBlank() }.joinToString(" • "), color = ClickSubColors.textMuted, fontSize = 11.sp)
        }
        TextButton(onClick = { onRevokeDevice(dev) }) { Text("Sign Out", color = ClickSubColors.red, fontSize = 12.sp) }
    }
}

@Composable
private fun RevokeOthersLabel() {
    Text("Sign Out Other Devices", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}
