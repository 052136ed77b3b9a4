/*
 * Patterns for URLs wrapped by a cover proxy.
 */
package com.cylevex.app.data.repository

import java.util.regex.Pattern

object CoverProxyPatterns {
    /** Group 1 is the URL that a cover-proxy URL carries in its url parameter. */
    val COVER_PROXY_PREFIX: Pattern = Pattern.compile("[?&]url=(https?://[^\\s]+)")
}
