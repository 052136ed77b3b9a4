/*
 * Gives Gson the List<String> type for parsing the recent-search JSON.
 */
package com.cylevex.app.data.local

import com.google.gson.reflect.TypeToken

internal class RecentSearchesFlowType : TypeToken<List<String>>()
