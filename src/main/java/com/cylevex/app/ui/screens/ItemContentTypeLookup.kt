/*
 * Turns a list index into its item's content type, and throws if the index is out of range.
 */
package com.cylevex.app.ui.screens

class ItemContentTypeLookup(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
