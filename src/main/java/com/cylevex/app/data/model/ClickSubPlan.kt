/*
 * Immutable data class describing a plan, with price and days held as strings.
 */
package com.cylevex.app.data.model

/**
 * Callers that omit fields get maxDevices 1, no features, "All platforms" as platformsText and a
 * single-entry gateways list.
 */
data class ClickSubPlan(
    val id: String,
    val name: String,
    val price: String,
    val days: String,
    val maxDevices: Int = 1,
    val features: List<String> = emptyList(),
    val platformsText: String = "All platforms",
    val gateways: List<String> = listOf("eps")
)
