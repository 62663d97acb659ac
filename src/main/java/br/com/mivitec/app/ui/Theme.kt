/*
 * Sets up the app's Material 3 theme: one composable wrapper hands a custom dark color scheme and
 * adjusted typography to MaterialTheme, which passes them to every composable in content.
 */
package br.com.mivitec.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Passes DarkColors with no check of the system dark-mode setting, so every screen wrapped here
 * renders with the dark palette.
 */
@Composable
fun TranscendentalTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = TranscendentalTypography,
        content = content
    )
}

private val LightColors = lightColorScheme(
    primary = Color(0xFF5D006F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF4D7FF),
    onPrimaryContainer = Color(0xFF26002E),
    secondary = Color(0xFF806000),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE086),
    onSecondaryContainer = Color(0xFF241A00),
    background = Color(0xFFFFF9FD),
    onBackground = Color(0xFF211A22),
    surface = Color(0xFFFFFBFF),
    onSurface = Color(0xFF211A22),
)

/**
 * Roles not listed keep the darkColorScheme defaults. The secondary containers reuse the secondary
 * colors, so they look the same as secondary elements.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE8C7F0),
    onPrimary = Color(0xFF3A0A48),
    primaryContainer = Color(0xFF4A1B59),
    onPrimaryContainer = Color(0xFFF3DDF7),
    secondary = Color(0xFFE7B84A),
    onSecondary = Color(0xFF351042),
    secondaryContainer = Color(0xFFE7B84A),
    onSecondaryContainer = Color(0xFF351042),
    background = Color(0xFF160E18),
    onBackground = Color(0xFFE8DDEE),
    surface = Color(0xFF281438),
    onSurface = Color(0xFFE8DDEE),
    surfaceVariant = Color(0xFF351A43),
    onSurfaceVariant = Color(0xFFE0C9E6),
)

/**
 * run makes the default Typography the receiver, so each style below starts from Material defaults
 * and copy leaves every other style unchanged. headlineMedium keeps its default size and changes
 * only weight and family.
 */
private val TranscendentalTypography = Typography().run {
    copy(
        headlineMedium = headlineMedium.copy(
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
        ),
        titleLarge = titleLarge.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 24.sp,
        ),
        titleMedium = titleMedium.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 20.sp,
        ),
    )
}
