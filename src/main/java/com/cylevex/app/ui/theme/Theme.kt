/*
 * Builds one dark Material 3 theme from the ClickSubColors palette and wraps composable content in
 * it. DarkColorScheme assigns colour roles and ClickSubTypography assigns text styles, and
 * ClickSubTheme hands both to MaterialTheme. Descendants that read MaterialTheme.colorScheme or
 * typography then get these values. There is no light scheme and no parameter for switching modes.
 */
package com.cylevex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep darkColorScheme's defaults; background uses pure black rather than
 * ClickSubColors.background.
 */
private val DarkColorScheme = darkColorScheme(
    primary             = ClickSubColors.red,
    onPrimary           = ClickSubColors.white,
    secondary           = ClickSubColors.white,
    onSecondary         = ClickSubColors.black,
    background          = ClickSubColors.black,
    onBackground        = ClickSubColors.white,
    surface             = ClickSubColors.surface,
    onSurface           = ClickSubColors.white,
    surfaceVariant      = ClickSubColors.surfaceElevated,
    onSurfaceVariant    = ClickSubColors.textSecondary,
    outline             = ClickSubColors.border,
)

/**
 * Each style fixes its own colour, so text drawn with it takes that colour instead of the ambient
 * content colour unless one is passed explicitly. Negative letterSpacing tightens both headlines,
 * and unnamed styles keep Typography defaults.
 */
private val ClickSubTypography = Typography(
    headlineLarge = TextStyle(
        fontWeight    = FontWeight.ExtraBold,
        fontSize      = 28.sp,
        letterSpacing = (-0.5).sp,
        color         = ClickSubColors.white
    ),
    headlineMedium = TextStyle(
        fontWeight    = FontWeight.Bold,
        fontSize      = 22.sp,
        letterSpacing = (-0.3).sp,
        color         = ClickSubColors.white
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize   = 18.sp,
        color      = ClickSubColors.white
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize   = 15.sp,
        color      = ClickSubColors.white
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize   = 14.sp,
        color      = ClickSubColors.white,
        lineHeight = 20.sp
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize   = 13.sp,
        color      = ClickSubColors.textSecondary,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize   = 12.sp,
        color      = ClickSubColors.textSecondary
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize   = 10.sp,
        color      = ClickSubColors.textMuted
    ),
)

@Composable
fun ClickSubTheme(content: @Composable () -> Unit) {
    // Only composables called inside content see this scheme and typography.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = ClickSubTypography,
        content     = content
    )
}
