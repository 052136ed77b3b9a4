/*
 * State of the in-app update: idle, downloading the APK, ready to install, or failed.
 */
package com.cylevex.app.util

import java.io.File

sealed class AppUpdateState {
    data object Idle : AppUpdateState()

    /** percent is 0..100; sizes are in MB, and totalMb stays 0 while the size is unknown. */
    data class Downloading(val percent: Int, val downloadedMb: Float, val totalMb: Float) : AppUpdateState()

    /** needsPermission is true while the permission to install unknown apps is still missing. */
    data class ReadyToInstall(val file: File, val needsPermission: Boolean) : AppUpdateState()

    data class Error(val message: String) : AppUpdateState()
}
