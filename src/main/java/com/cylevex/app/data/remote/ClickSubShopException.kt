/*
 * IOException carrying the HTTP status and, when parsed, the JSON response body.
 */
package com.cylevex.app.data.remote

import com.google.gson.JsonObject
import java.io.IOException

class ClickSubShopException(
    val httpCode: Int,
    override val message: String,
    val payload: JsonObject? = null,
) : IOException(message)
