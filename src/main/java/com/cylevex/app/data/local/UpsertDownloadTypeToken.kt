/*
 * Holds a reusable Gson type for a JSON array of downloaded items.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.DownloadedItem
import com.google.gson.reflect.TypeToken

internal val UpsertDownloadTypeToken = object : TypeToken<List<DownloadedItem>>() {}
