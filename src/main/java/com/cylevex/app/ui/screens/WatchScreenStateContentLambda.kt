/*
 * Holds the arguments of one watchScreenStateContent call so that it can be run again later.
 * Invoke passes the fifteen stored values, then changed, changed1 and default, followed by the
 * composer and flags it receives. The object only stores and forwards these values and never
 * changes them.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.Composer
import com.cylevex.app.ui.viewmodel.WatchUiState

/** Recomposition entry that hands the captured arguments back to [watchScreenStateContent]. */
class WatchScreenStateContentLambda(
    val state: WatchUiState,
    val step: List<*>,
    val customText: String,
    val showWatchControls: Boolean,
    val isPlaying: Boolean,
    val totalDuration: Boolean,
    val onResetPressCounter: Function0<*>,
    val onOpenUrl: Function0<*>,
    val onOpenSavedSite: Function1<*, *>,
    val onSavePressed: Function1<*, *>,
    val onActivityEventLogged: Function4<*, *, *, *, *>,
    val onOpenSupport: Function4<*, *, *, *, *>,
    val onOpenAccount: Function1<*, *>,
    val pressCounter: Function1<*, *>,
    val lastPressType: Function4<*, *, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // The argument order must match the parameter list of watchScreenStateContent exactly. The
        // callbacks are typed only by arity, as Function0, Function1 or Function4 with star
        // projections. Because of this, two swapped callbacks of the same arity would still
        // compile and would then be delivered to the wrong parameter.
        watchScreenStateContent(
            state,
            step,
            customText,
            showWatchControls,
            isPlaying,
            totalDuration,
            onResetPressCounter,
            onOpenUrl,
            onOpenSavedSite,
            onSavePressed,
            onActivityEventLogged,
            onOpenSupport,
            onOpenAccount,
            pressCounter,
            lastPressType,
            changed,
            changed1,
            default,
            composer,
            flags
        )
    }
}
