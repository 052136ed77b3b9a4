/*
 * Orders media items newest year first; a year that doesn't parse as an integer counts as 0, so it
 * sorts after real years.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

import kotlin.comparisons.compareValues

internal class YearDescendingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        compareValues(b.year.toIntOrNull() ?: 0, a.year.toIntOrNull() ?: 0)
}
