/*
 * Sorts media items highest score first, using the score computed below.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

import kotlin.comparisons.compareValues
import kotlin.ranges.coerceIn

internal class ScoreDescendingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        compareValues(score(b), score(a))

    // Weighted by rating, with a bonus for titles from 2024 on and a small boost per year after 2000.
    private fun score(item: MediaItem): Double {
        val yr = (item.year.toIntOrNull() ?: 2000).coerceIn(2000, 2030)
        val rt = item.rating.toDoubleOrNull() ?: 0.0
        val recentBonus = if (yr >= 2024) 20.0 else 0.0
        // Example: rating 8.0 from 2025 scores 80 + 20 + 12.5 = 112.5; an unparsable year counts
        // as 2000 and an unparsable rating as 0.
        return rt * 10.0 + recentBonus + (yr - 2000) * 0.5
    }
}
