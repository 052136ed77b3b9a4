/*
 * Holds the host, port and code a phone uses to reach the TV.
 */
package com.cylevex.app.util

data class TvPairingPayload(
    val host: String,
    val port: Int,
    val code: String,
)
