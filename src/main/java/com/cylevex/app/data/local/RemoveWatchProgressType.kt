/*
 * Gives Gson the List<WatchProgress> type for reading the stored progress JSON.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.WatchProgress
import com.google.gson.reflect.TypeToken

internal class RemoveWatchProgressType : TypeToken<List<WatchProgress>>()
