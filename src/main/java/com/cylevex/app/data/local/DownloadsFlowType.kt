/*
 * Gives Gson the List<DownloadedItem> type, so the JSON parses into model objects.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.DownloadedItem
import com.google.gson.reflect.TypeToken

internal class DownloadsFlowType : TypeToken<List<DownloadedItem>>()
