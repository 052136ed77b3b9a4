/*
 * Holds the arguments of one watchScreenLongsContent call so that it can be run again later:
 * invoke forwards the stored values in order and appends the composer and flags it receives.
 */
package com.cylevex.app.ui.screens

import androidx.compose.runtime.Composer

/** Recomposition entry that hands the captured arguments back to [watchScreenLongsContent]. */
class WatchScreenLongsContentLambda(
    val value: Long,
    val otherValue: Long,
    val onValue: Function1<*, *>,
    val onOtherValue: Function1<*, *>,
    val changed: Int,
    val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // Only composer and flags change between calls; every other argument is the value captured
        // when this object was built.
        watchScreenLongsContent(
            value,
            otherValue,
            onValue,
            onOtherValue,
            changed,
            default,
            composer,
            flags
        )
    }
}
