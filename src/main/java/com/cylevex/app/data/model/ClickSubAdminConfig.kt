package com.cylevex.app.data.model

/** Admin configuration. Every field has a default. */
data class ClickSubAdminConfig(
    // ── Branding / links ─────────────────────────────────────────────────────
    val siteName: String = "ClickSub",
    val currency: String = "BDT",
    val supportUrl: String = "",
    val privacyUrl: String = "",
    val termsUrl: String = "",
    val notice: String = "",
    // ── Maintenance ──────────────────────────────────────────────────────────
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "",
    // ── Force update ─────────────────────────────────────────────────────────
    val forceUpdate: Boolean = false,
    val updateUrl: String = "",
    val updateMessage: String = "",
    val minVersionCode: Int = 0,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    // ── Module killswitches ──────────────────────────────────────────────────
    val liveTvEnabled: Boolean = true,
    /** Killswitch for the platforms module. */
    val platformsEnabled: Boolean = true,
    val moviesEnabled: Boolean = true,
    val seriesEnabled: Boolean = true,
    val banglaDubEnabled: Boolean = true,
    val mbRequiresSub: Boolean = false,
    // ── Live-TV sub-controls ─────────────────────────────────────────────────
    /** Live-TV category names that are disabled. */
    val tvDisabledCategories: List<String> = emptyList(),
    /** Live-TV countries that are disabled. */
    val tvDisabledCountries: List<String> = emptyList(),
    /** Live-TV countries given priority, in this order. */
    val tvPriorityCountries: List<String> = listOf("Bangladesh", "India", "Pakistan", "United Kingdom", "United States"),
    /** Live-TV channel ids that are hidden. */
    val tvHiddenIds: List<String> = emptyList(),
)
