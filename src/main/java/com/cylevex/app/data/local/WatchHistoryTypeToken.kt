package com.cylevex.app.data.local

import com.cylevex.app.data.model.WatchProgress
import com.google.gson.reflect.TypeToken

/** Gson TypeToken subclass for deserializing JSON -> List<WatchProgress>. */
class WatchHistoryTypeToken internal constructor() : TypeToken<List<WatchProgress>>()
