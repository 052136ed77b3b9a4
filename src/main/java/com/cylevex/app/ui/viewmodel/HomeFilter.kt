/*
 * Home screen filter choices, each pairing a constant with its display label.
 */
package com.cylevex.app.ui.viewmodel

enum class HomeFilter(val label: String) {
    ALL("All"),
    TV_SHOWS("TV Shows"),
    MOVIES("Movies"),
    BANGLA_DUB("বাংলা ডাব"),
    INDIAN("Indian"),
    PLATFORMS("১৮+"),
    MY_LIST("My List")
}
