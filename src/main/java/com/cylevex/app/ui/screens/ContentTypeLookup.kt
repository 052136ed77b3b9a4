/*
 * Turns an item-based content-type function into an index-based one by first fetching the item
 * from items.
 */
package com.cylevex.app.ui.screens

import kotlin.jvm.internal.Lambda

/** Resolves the content type of the item at a given index. */
class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return contentType(items[index])
    }
}
