/*
 * This version of the QR scanner dialog draws nothing and never calls onDismiss or onSuccess.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun MobileQrScannerDialog(
    authToken: String,
    guestPass: String,
    guestExpires: String,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    // No scanner UI on this platform.
}
