/*
 * Builds the app's Compose theme from two Material color schemes and two matching PatrolColors
 * sets, one pair for light and one for dark. AuthorityNotifierTheme picks a pair from darkTheme,
 * publishes the patrol set through LocalPatrolColors and wraps content in MaterialTheme with the
 * matching scheme, so both always follow the same flag.
 */
package dev.jalroto.authoritynotifier.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Violet brand palette.
private val Violet = Color(0xFF5E4BE6)
private val VioletLight = Color(0xFF8C7BFF)
private val VioletContainerLight = Color(0xFFE4DFFF)
private val VioletContainerDark = Color(0xFF3B2DA3)

/**
 * Only the listed roles are set here; every other role keeps lightColorScheme's defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Violet,
    onPrimary = Color.White,
    primaryContainer = VioletContainerLight,
    onPrimaryContainer = Color(0xFF17005E),
    secondary = Color(0xFF5F5C71),
    background = Color(0xFFF7F6FB),
    surface = Color(0xFFF7F6FB),
    surfaceVariant = Color(0xFFE6E3F0),
    onSurfaceVariant = Color(0xFF494655),
)

/**
 * Sets the same roles as LightScheme, with a lighter primary and dark surfaces; unlisted roles
 * keep darkColorScheme's defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = VioletLight,
    onPrimary = Color(0xFF1C1B2E),
    primaryContainer = VioletContainerDark,
    onPrimaryContainer = Color(0xFFE4DFFF),
    secondary = Color(0xFFC8C4DA),
    background = Color(0xFF131221),
    surface = Color(0xFF131221),
    surfaceVariant = Color(0xFF2A2840),
    onSurfaceVariant = Color(0xFFCBC7D8),
)

// Patrol-state colors: keyed off Material's error-like tiers so the contrast against the
// rest of the (purple-branded) UI reads as "alert".
private val LightPatrolColors = PatrolColors(
    // On patrol: error red.
    onPatrolContainer = Color(0xFFFFDAD6),
    onPatrolContent = Color(0xFF93000A),
    // In clear: neutral green — relief, not alert.
    clearContainer = Color(0xFFD3F3DB),
    clearContent = Color(0xFF0B5B2A),
    // Unknown: same as the surface variant.
    unknownContainer = Color(0xFFE6E3F0),
    unknownContent = Color(0xFF494655),
)

/**
 * Unknown colors repeat DarkScheme's surfaceVariant and onSurfaceVariant, as the light set does
 * with LightScheme, so these must change together.
 */
private val DarkPatrolColors = PatrolColors(
    onPatrolContainer = Color(0xFF5C1A1C),
    onPatrolContent = Color(0xFFFFB4AB),
    clearContainer = Color(0xFF1C3F28),
    clearContent = Color(0xFFA6E8B8),
    unknownContainer = Color(0xFF2A2840),
    unknownContent = Color(0xFFCBC7D8),
)

/**
 * The default is the light set, so content outside AuthorityNotifierTheme gets light patrol colors
 * even in dark mode; being static, a new value recomposes everything below the provider.
 */
val LocalPatrolColors = staticCompositionLocalOf { LightPatrolColors }

@Composable
fun AuthorityNotifierTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting; for example, a dark system gives DarkPatrolColors
    // here and DarkScheme below.
    val patrolColors = if (darkTheme) DarkPatrolColors else LightPatrolColors
    CompositionLocalProvider(LocalPatrolColors provides patrolColors) {
        // Placed inside the provider so content sees both; Typography() keeps Material's default
        // type scale.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            typography = Typography(),
            content = content,
        )
    }
}
