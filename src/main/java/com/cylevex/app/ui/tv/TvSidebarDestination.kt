/*
 * Enumerates TV sidebar destinations, which TvRailEntry references through dest.
 */
package com.cylevex.app.ui.tv

/**
 * TV sidebar destinations.
 */
enum class TvSidebarDestination {
    SEARCH,
    HOME,
    MOVIES,
    SERIES,
    LIVE_TV,
    PLATFORMS,
    MY_LIST,
    PREMIUM,
    ACCOUNT
}
