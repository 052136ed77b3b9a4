/*
 * Small helpers of the watch screen pieces: plain reads of the shared player state holders, the
 * position formatter of the seek overlay, and the restart targets of the two recomposition
 * lambdas.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.cylevex.app.ui.viewmodel.WatchUiState

internal fun readIsPlaying(isPlaying: MutableState<Boolean>): Boolean = isPlaying.value

internal fun readSeekDeltaSec(seekDeltaSec: MutableIntState): Int = seekDeltaSec.intValue

internal fun readPendingSeekTargetMs(pendingSeekTargetMs: MutableLongState): Long = pendingSeekTargetMs.longValue

internal fun readBannerFeedback(bannerFeedback: MutableState<String?>): String? = bannerFeedback.value

/** A position as m:ss, or h:mm:ss from one hour on; 75_000 gives "1:15". */
internal fun formatMs(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = totalSec % 3600 / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Restart targets of WatchScreenStateContentLambda and WatchScreenLongsContentLambda; they draw nothing. */
@Suppress("UNUSED_PARAMETER")
internal fun watchScreenStateContent(
    state: WatchUiState, step: List<*>, customText: String, showWatchControls: Boolean, isPlaying: Boolean, totalDuration: Boolean,
    onResetPressCounter: Function0<*>, onOpenUrl: Function0<*>, onOpenSavedSite: Function1<*, *>, onSavePressed: Function1<*, *>,
    onActivityEventLogged: Function4<*, *, *, *, *>, onOpenSupport: Function4<*, *, *, *, *>, onOpenAccount: Function1<*, *>,
    pressCounter: Function1<*, *>, lastPressType: Function4<*, *, *, *, *>, changed: Int, changed1: Int, default: Int, composer: Composer, flags: Int,
) {}

@Suppress("UNUSED_PARAMETER")
internal fun watchScreenLongsContent(
    value: Long, otherValue: Long, onValue: Function1<*, *>, onOtherValue: Function1<*, *>, changed: Int, default: Int, composer: Composer, flags: Int,
) {}
