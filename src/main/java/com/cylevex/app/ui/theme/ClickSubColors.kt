/*
 * Defines the app's fixed colour palette as Compose Color constants; Theme.kt maps a subset of
 * them into Material colour roles and text styles.
 */
package com.cylevex.app.ui.theme

import androidx.compose.ui.graphics.Color

object ClickSubColors {
    /**
     * Each value is 0xAARRGGBB with FF alpha, so every colour is fully opaque.
     */
    val Black          = Color(0xFF000000)
    val Background     = Color(0xFF0A0A0A)
    val Surface        = Color(0xFF141414)
    val SurfaceElevated = Color(0xFF1F1F1F)
    val SurfaceCard    = Color(0xFF262626)
    val Red            = Color(0xFFE50914)
    val RedDark        = Color(0xFFB20710)
    val White          = Color(0xFFFFFFFF)
    val TextSecondary  = Color(0xFFB3B3B3)
    val TextMuted      = Color(0xFF737373)
    val Border         = Color(0xFF2E2E2E)
    val MatchGreen     = Color(0xFF46D369)

    // Lower-case names the screens read; JvmName keeps their getters apart from the ones above.
    @get:JvmName("black") val black = Black; @get:JvmName("surface") val surface = Surface
    @get:JvmName("surfaceElevated") val surfaceElevated = SurfaceElevated; @get:JvmName("surfaceCard") val surfaceCard = SurfaceCard
    @get:JvmName("red") val red = Red; @get:JvmName("white") val white = White
    @get:JvmName("textSecondary") val textSecondary = TextSecondary; @get:JvmName("textMuted") val textMuted = TextMuted
    @get:JvmName("border") val border = Border; @get:JvmName("matchGreen") val matchGreen = MatchGreen
    val muted = TextMuted
    val gold = Color(0xFFFFC107); val pink = Color(0xFFFF4D8D); val strokeSubtle = Color(0xFF333333)
}
