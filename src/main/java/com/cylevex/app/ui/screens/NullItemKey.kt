/*
 * Key function that returns null for every item, whatever its value.
 */
package com.cylevex.app.ui.screens

import kotlin.jvm.internal.Lambda

/** Maps every item to null. */
object NullItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
