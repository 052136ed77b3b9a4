/*
 * Fetches page 1 of popular platform content; any failure yields null.
 */
package com.cylevex.app.data.remote

suspend fun ClickSubShopClient.getPlatformPopular(platformUid: String): ClickSubPlatformFeedResult? =
    runCatching { getPlatformContent(platformUid = platformUid, sort = "viewed", page = 1) }.getOrNull()
