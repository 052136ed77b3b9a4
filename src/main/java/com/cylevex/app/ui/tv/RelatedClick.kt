/*
 * Binds one related item to the click handler as a no-argument callback that forwards rel.
 */
package com.cylevex.app.ui.tv

import com.cylevex.app.data.model.MediaItem

internal class RelatedClick(
    private val onRelatedClick: (MediaItem) -> Unit,
    private val rel: MediaItem,
) : () -> Unit {

    override fun invoke() {
        onRelatedClick(rel)
    }
}
