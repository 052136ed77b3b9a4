/*
 * Fetches page 1 of the platform's newest movies; any failure returns null.
 */
package com.cylevex.app.data.remote

suspend fun ClickSubShopClient.getPlatformMovies(platformUid: String): ClickSubPlatformFeedResult? {
    return runCatching { getPlatformContent(platformUid = platformUid, sort = "new", typeFilter = "movies", page = 1) }.getOrNull()
}
