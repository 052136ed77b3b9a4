/*
 * Live channel record: streamUrl is required, while logo, category, country and headers have
 * defaults.
 */
package com.cylevex.app.data.model

data class LiveChannel(
    val id: String,
    val name: String,
    val logoUrl: String = "",
    val streamUrl: String,
    val category: String = "Entertainment",
    val country: String = "International",
    val headers: Map<String, String> = emptyMap()
)
