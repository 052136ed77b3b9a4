package com.cylevex.app.ui.tv

import androidx.compose.ui.graphics.vector.ImageVector

/** One item of the TV sidebar rail. */
private data class TvRailEntry(
    val dest: TvSidebarDestination,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val accentGold: Boolean = false
)
