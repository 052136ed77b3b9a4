/*
 * Defines the bottom navigation tabs, each pairing a display label with a filled icon for the
 * selected state and an outlined icon for the unselected state. Declaration order fixes each
 * constant's ordinal and its position in entries and values().
 */
package com.cylevex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.LiveTv as OutlinedLiveTv
import androidx.compose.material.icons.outlined.Movie as OutlinedMovie
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.outlined.Tv as OutlinedTv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The outlined icons are imported under aliases because their simple names clash with the filled
 * imports, so Icons.Outlined.OutlinedHome is the outlined Home icon under another name.
 */
enum class BottomTab(val label: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    HOME("Home", Icons.Filled.Home, Icons.Outlined.OutlinedHome),
    MOVIES("Movies", Icons.Filled.Movie, Icons.Outlined.OutlinedMovie),
    SERIES("Series", Icons.Filled.Tv, Icons.Outlined.OutlinedTv),
    LIVE_TV("Live TV", Icons.Filled.LiveTv, Icons.Outlined.OutlinedLiveTv),
    /**
     * The label is independent of the constant name, so PLATFORMS is shown to the user as 18+.
     */
    PLATFORMS("18+", Icons.Filled.Favorite, Icons.Outlined.FavoriteBorder),
    ACCOUNT("Account", Icons.Filled.Person, Icons.Outlined.OutlinedPerson)
}
