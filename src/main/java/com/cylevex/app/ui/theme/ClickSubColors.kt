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
    val black          = Color(0xFF000000)
    val background     = Color(0xFF0A0A0A)
    val surface        = Color(0xFF141414)
    val surfaceElevated = Color(0xFF1F1F1F)
    val surfaceCard    = Color(0xFF262626)
    val red            = Color(0xFFE50914)
    val redDark        = Color(0xFFB20710)
    val white          = Color(0xFFFFFFFF)
    val textSecondary  = Color(0xFFB3B3B3)
    val textMuted      = Color(0xFF737373)
    val border         = Color(0xFF2E2E2E)
    val matchGreen     = Color(0xFF46D369)
    val gold           = Color(0xFFFFC107)
    val pink           = Color(0xFFFF4D8D)
    val strokeSubtle   = Color(0xFF333333)
}
