/*
 * Binds one suggested media item to its callback, and invoking the action forwards exactly that
 * item.
 */
package com.cylevex.app.ui.screens

import com.cylevex.app.data.model.MediaItem

internal class SuggestionSelectAction(
    private val onSelectSuggestion: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onSelectSuggestion(item)
    }
}
