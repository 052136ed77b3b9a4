/*
 * Gives Gson the Set<String> type, which erasure would hide at runtime.
 */
package com.cylevex.app.data.local

import com.google.gson.reflect.TypeToken

internal class DismissedPopupsFlowType : TypeToken<Set<String>>()
