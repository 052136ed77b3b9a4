/*
 * Binds one live channel to a selection callback, so invoking this no-argument action passes that
 * channel on.
 */
package com.cylevex.app.ui.screens

import com.cylevex.app.data.model.LiveChannel

internal class LiveChannelSelectAction(
    private val onSelectLiveChannel: (LiveChannel) -> Unit,
    private val channel: LiveChannel,
) : () -> Unit {
    override fun invoke() {
        onSelectLiveChannel(channel)
    }
}
