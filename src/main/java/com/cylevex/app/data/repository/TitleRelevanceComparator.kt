package com.cylevex.app.data.repository

import com.cylevex.app.data.model.MediaItem

/**
 * Orders items by descending score: exact title match 400, prefix 300, substring 200, otherwise
 * 100. The rating is added truncated, so "8.7" adds 8 and a non-number adds 0. lowerQ must already
 * be lowercase.
 */
private class TitleRelevanceComparator(private val lowerQ: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        fun score(item: MediaItem): Int {
            val t = item.title.lowercase()
            return when {
                t == lowerQ -> 400
                t.startsWith(lowerQ) -> 300
                t.contains(lowerQ) -> 200
                else -> 100
            } + (item.rating.toDoubleOrNull() ?: 0.0).toInt()
        }
        return compareValues(score(b), score(a))
    }
}
