package com.cylevex.app.ui.screens

/**
 * Four fixed tabs, each carrying the label text shown for it.
 */
enum class NewHotTab(val label: String) {
    EVERYONES_WATCHING("🔥 Everyone's Watching"),
    COMING_SOON("🍿 Coming Soon"),
    TOP_10("🔟 Top 10"),
    JUST_ADDED("🆕 Just Added"),
}
