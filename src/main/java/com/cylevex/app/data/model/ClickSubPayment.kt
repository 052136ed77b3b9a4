/*
 * Immutable data class with four required string fields; amount and created are kept as text, not
 * parsed values.
 */
package com.cylevex.app.data.model

data class ClickSubPayment(
    val plan: String,
    val amount: String,
    val status: String,
    val created: String
)
