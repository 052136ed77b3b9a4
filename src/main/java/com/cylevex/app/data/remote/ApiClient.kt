/*
 * Holds the catalog server's base URL in memory. ClickSubPreferences stores the setting and
 * pushes it here; MovieBoxInternalClient reads it for every request.
 */
package com.cylevex.app.data.remote

object ApiClient {
    const val DEFAULT_BASE_URL = "http://10.0.2.2:8000/"

    @Volatile private var currentBaseUrl: String = DEFAULT_BASE_URL

    /** The URL that catalog requests use now. */
    val baseUrl: String get() = currentBaseUrl

    fun setBaseUrl(url: String) {
        currentBaseUrl = url
    }

    /** Trims the typed URL, adds http:// when it has no scheme and ends it with one slash. */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        val withScheme = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) trimmed else "http://$trimmed"
        return withScheme.trimEnd('/') + "/"
    }
}
