/*
 * Maps the WakeColors palette onto a light Material 3 color scheme and defines a rounded shape
 * scale. WakeMeTheme then passes both, with WakeTypography, to MaterialTheme, so composables
 * inside content read these values through MaterialTheme.
 */
package app.fenvimex.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Only a light scheme exists, and roles not named here keep the lightColorScheme defaults.
 * Secondary roles reuse the success greens, and the two high surface containers reuse surface and
 * surfaceWarm, so elevated containers keep the card tones.
 */
private val WakeColorScheme: ColorScheme = lightColorScheme(
    primary = WakeColors.primary,
    onPrimary = Color.White,
    primaryContainer = WakeColors.primarySoft,
    onPrimaryContainer = WakeColors.onPrimarySoft,
    secondary = WakeColors.success,
    onSecondary = Color.White,
    secondaryContainer = WakeColors.successSoft,
    onSecondaryContainer = WakeColors.successText,
    background = WakeColors.background,
    onBackground = WakeColors.text,
    surface = WakeColors.surface,
    onSurface = WakeColors.text,
    surfaceVariant = WakeColors.surfaceWarm,
    onSurfaceVariant = WakeColors.textMuted,
    error = WakeColors.danger,
    outline = WakeColors.outline,
    surfaceContainerHigh = WakeColors.surface,
    surfaceContainerHighest = WakeColors.surfaceWarm,
)

/**
 * Radii grow with the size tier (16, 24, 28, 32 dp), and extraSmall keeps the Material default.
 */
private val WakeShapes = Shapes(
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun WakeMeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = WakeColorScheme,
        shapes = WakeShapes,
        typography = WakeTypography,
        content = content,
    )
}
