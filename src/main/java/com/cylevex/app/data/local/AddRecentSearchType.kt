/*
 * Gives Gson the full List<String> type, which erasure would hide at runtime.
 */
package com.cylevex.app.data.local

import com.google.gson.reflect.TypeToken

internal class AddRecentSearchType : TypeToken<List<String>>()
