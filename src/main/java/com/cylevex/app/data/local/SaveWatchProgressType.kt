/*
 * Gives Gson the List<WatchProgress> type, which erasure would hide at runtime.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.WatchProgress
import com.google.gson.reflect.TypeToken

internal class SaveWatchProgressType : TypeToken<List<WatchProgress>>()
