/*
 * Fetches page 1 of the platform's newest series; any failure returns null.
 */
package com.cylevex.app.data.remote

suspend fun ClickSubShopClient.getPlatformSeries(platformUid: String): ClickSubPlatformFeedResult? {
    return runCatching { getPlatformContent(platformUid = platformUid, sort = "new", typeFilter = "series", page = 1) }.getOrNull()
}
