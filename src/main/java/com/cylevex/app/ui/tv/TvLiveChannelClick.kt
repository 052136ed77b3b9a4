/*
 * Binds one channel to a click handler, so a caller can invoke it without arguments and
 * onLiveChannelClick receives the stored channel.
 */
package com.cylevex.app.ui.tv

import com.cylevex.app.data.model.LiveChannel

internal class TvLiveChannelClick(
    private val onLiveChannelClick: (LiveChannel) -> Unit,
    private val ch: LiveChannel,
) : () -> Unit {
    override fun invoke() {
        onLiveChannelClick(ch)
    }
}
