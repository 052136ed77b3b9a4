/*
 * Fetches page 1 of a platform's newest content; failures propagate uncaught.
 */
package com.cylevex.app.data.remote

suspend fun ClickSubShopClient.getPlatformNewest(platformUid: String) =
    getPlatformContent(platformUid = platformUid, sort = "new", page = 1)
