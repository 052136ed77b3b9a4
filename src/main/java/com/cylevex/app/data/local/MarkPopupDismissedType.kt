/*
 * Gives Gson the Set<String> type for reading the dismissed-popup JSON.
 */
package com.cylevex.app.data.local

import com.google.gson.reflect.TypeToken

internal class MarkPopupDismissedType : TypeToken<Set<String>>()
