/*
 * Immutable data class pairing a uid string with a name string, compared by value.
 */
package com.cylevex.app.data.model

data class ClickSubCategoryOption(
    val uid: String,
    val name: String
)
