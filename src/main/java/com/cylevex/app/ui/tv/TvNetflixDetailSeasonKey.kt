/*
 * Maps a list index to a key by applying key to the item at that index. An index outside items
 * throws.
 */
package com.cylevex.app.ui.tv

internal class TvNetflixDetailSeasonKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
