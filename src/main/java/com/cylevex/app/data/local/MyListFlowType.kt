/*
 * Gives Gson the List<MediaItem> type, which erasure would hide at runtime.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.MediaItem
import com.google.gson.reflect.TypeToken

internal class MyListFlowType : TypeToken<List<MediaItem>>()
