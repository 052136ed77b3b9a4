/*
 * Holds a reusable Gson type for decoding a "my list" JSON array.
 */
package com.cylevex.app.data.local

import com.cylevex.app.data.model.MediaItem
import com.google.gson.reflect.TypeToken

internal val ToggleMyListTypeToken = object : TypeToken<List<MediaItem>>() {}
