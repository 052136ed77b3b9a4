/*
 * Hosts the Compose UI and manages Picture-in-Picture for playback. ClickSubRoot reports whether
 * watching is active and may request PiP. Leaving the app through Home triggers the same request.
 * The system's PiP callback feeds isInPiPMode back into the UI as Compose state, so the UI
 * recomposes.
 */
package com.cylevex.app

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cylevex.app.ui.theme.ClickSubTheme
import com.cylevex.app.util.isTelevisionDevice

class MainActivity : ComponentActivity() {
    /** True while playback is active; gates PiP in [onUserLeaveHint]. */
    private var isWatchActiveForPip by mutableStateOf(false)

    /** Set by the system when the activity enters/leaves Picture-in-Picture. */
    var isInPiPMode by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Passes callbacks rather than the activity, so the UI only toggles the watch flag and
        // asks for PiP.
        setContent {
            ClickSubTheme {
                ClickSubRoot(
                    isInPiPMode = isInPiPMode,
                    onWatchActiveForPipChange = { isWatchActiveForPip = it },
                    onRequestPiP = { enterPipIfPossible() }
                )
            }
        }
    }

    private fun enterPipIfPossible() {
        // PiP needs API 26 or higher, active playback and a non-TV device; otherwise the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            isWatchActiveForPip &&
            !isTelevisionDevice(this)
        ) {
            val params =
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            // Any exception from entering PiP is discarded, so playback continues in full screen.
            runCatching { enterPictureInPictureMode(params) }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isWatchActiveForPip && !isTelevisionDevice(this)) {
            enterPipIfPossible()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Writing the Compose state makes ClickSubRoot recompose with the new PiP mode.
        isInPiPMode = isInPictureInPictureMode
    }
}
