/*
 * Enumerates catalog modes: movies, TV shows, Bangla dub, Indian, my list.
 */
package com.cylevex.app

enum class CatalogMode {
    MOVIES,
    TV_SHOWS,
    BANGLA_DUB,
    INDIAN,
    MY_LIST
}
