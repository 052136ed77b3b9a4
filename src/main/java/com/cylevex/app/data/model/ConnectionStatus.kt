/*
 * Lists the states a connection check can report, from UNKNOWN onward.
 */
package com.cylevex.app.data.model

enum class ConnectionStatus {
    UNKNOWN,
    CHECKING,
    CONNECTED,
    ERROR,
}
