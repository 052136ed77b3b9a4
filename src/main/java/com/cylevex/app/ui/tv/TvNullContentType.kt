/*
 * Gives every item a null content type, so all items count as one type.
 */
package com.cylevex.app.ui.tv

object TvNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
