/*
 * Content-type function that returns null for every item, so all items share one reuse type.
 */
package com.cylevex.app.ui.tv

internal object TvNetflixDetailSeasonContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
