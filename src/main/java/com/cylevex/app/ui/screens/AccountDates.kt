/*
 * Expiry helpers for the account screens and the subscription check. An expiry is read from its
 * leading yyyy-MM-dd date, so "2025-03-01 23:59:59" and "2025-03-01" mean the same day.
 */
package com.cylevex.app.ui.screens

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

private val expiryDatePattern = Regex("""\d{4}-\d{2}-\d{2}""")

/** Whole days from today to the expiry date (0 on the day itself, negative after it); null if blank or unreadable. */
fun computeDaysLeftFromDate(expires: String): Int? {
    val datePart = expiryDatePattern.find(expires)?.value ?: return null
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    val target = runCatching { fmt.parse(datePart) }.getOrNull() ?: return null
    // Both ends are local midnights, so rounding absorbs a daylight-saving hour.
    val today = fmt.parse(fmt.format(Calendar.getInstance().time)) ?: return null
    return Math.round((target.time - today.time).toDouble() / TimeUnit.DAYS.toMillis(1)).toInt()
}

/** The date part of an expiry, e.g. "2025-03-01" for "2025-03-01 23:59:59"; blank stays blank. */
fun formatExpiryDateOnly(expires: String): String =
    expiryDatePattern.find(expires)?.value ?: expires.trim()

/**
 * "N days" from the server's daysLeft when positive, else from the expiry date; "Expired" once
 * the days run out; a non-numeric daysLeft is shown as it is.
 */
fun resolveDaysLeftText(daysLeft: String, expires: String): String {
    val fromField = daysLeft.trim().toIntOrNull()
    val days = fromField?.takeIf { it > 0 } ?: computeDaysLeftFromDate(expires) ?: fromField
    return when {
        days == null -> daysLeft.trim()
        days > 0 -> "$days days"
        else -> "Expired"
    }
}
