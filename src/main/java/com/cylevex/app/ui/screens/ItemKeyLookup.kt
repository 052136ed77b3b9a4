/*
 * Turns a list index into its item's key, and throws if the index is out of range.
 */
package com.cylevex.app.ui.screens

class ItemKeyLookup(
    val key: (Any) -> Any,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
