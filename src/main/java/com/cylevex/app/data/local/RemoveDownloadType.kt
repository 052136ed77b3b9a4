/*
 * Gives Gson the List<DownloadedItem> type for reading the stored download JSON.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.DownloadedItem
import com.google.gson.reflect.TypeToken

internal class RemoveDownloadType : TypeToken<List<DownloadedItem>>()
