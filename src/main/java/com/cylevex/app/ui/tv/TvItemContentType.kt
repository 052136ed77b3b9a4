/*
 * Maps a list index to the content type of items[index]. An index outside the list throws.
 */
package com.cylevex.app.ui.tv

class TvItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
