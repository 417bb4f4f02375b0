/*
 * The app's Material 3 theme: a light or a dark colour scheme chosen by the appearance setting,
 * where System follows the device's dark mode.
 */
package com.quanenor.vpn.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quanenor.vpn.features.settings.viewmodels.Appearance

private val LightColors = lightColorScheme(
    primary = Color(0xFF00696F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB2EBEF),
    onPrimaryContainer = Color(0xFF002022),
    background = Color(0xFFF4F7F8),
    surface = Color.White,
    surfaceVariant = Color(0xFFE3EBEC),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4DD8E0),
    onPrimary = Color(0xFF00363A),
    primaryContainer = Color(0xFF004F54),
    onPrimaryContainer = Color(0xFFB2EBEF),
    background = Color(0xFF0E1416),
    surface = Color(0xFF182022),
    surfaceVariant = Color(0xFF243032),
)

@Composable
fun QuanenorTheme(appearance: Appearance, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        Appearance.Light -> false
        Appearance.Dark -> true
        Appearance.System -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
