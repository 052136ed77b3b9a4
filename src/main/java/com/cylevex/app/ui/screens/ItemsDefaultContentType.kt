/*
 * Gives every item a null content type, which puts them all together.
 */
package com.cylevex.app.ui.screens

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
