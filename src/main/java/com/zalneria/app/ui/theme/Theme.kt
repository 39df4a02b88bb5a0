/*
 * Builds the app's Material 3 theme and a set of styled composables that draw from it.
 * OutdoorTheme picks one of two color schemes from a boolean, publishes that boolean through
 * LocalDarkTheme, and wraps content in MaterialTheme with shared shapes and typography. The
 * primitives below read MaterialTheme.colorScheme and LocalDarkTheme.current, so they only get
 * these values when called inside OutdoorTheme; outside it they get the library's default scheme
 * and the local's default of true. accentGradient supplies the primary-to-secondary brush used by
 * GradientButton and NumberBadge, and StepHeader places NumberBadge beside a title.
 */
package com.zalneria.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ============================================================
 *  Design tokens & theme — Dark • Neon × Glassmorphism
 *  In UA: Темна неоновa палітра + скляні поверхні
 * ============================================================ */

// -----------------------------
// Dark / Light color schemes
// -----------------------------
private val DarkColors = darkColorScheme(
    primary = Neon.cyan,
    onPrimary = Color(0xFF00131A),
    primaryContainer = Color(0xFF003C48),
    onPrimaryContainer = Color(0xFFA5F4FF),

    secondary = Neon.violet,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF2B1D61),
    onSecondaryContainer = Color(0xFFDCD0FF),

    tertiary = Neon.pink,
    onTertiary = Color(0xFF2A0010),
    tertiaryContainer = Color(0xFF5A1830),
    onTertiaryContainer = Color(0xFFFFD9E2),

    background = Neon.night,
    onBackground = Neon.nightText,

    surface = Color(0xFF111722),
    onSurface = Neon.nightText,
    surfaceVariant = Color(0xFF1A2230),
    onSurfaceVariant = Color(0xFF9AA8BC),
    surfaceTint = Neon.cyan,

    inverseSurface = Neon.nightText,
    inverseOnSurface = Color(0xFF111722),

    error = Color(0xFFFF5370),
    onError = Color(0xFF1A0006),

    outline = Color(0xFF2A3546),
    outlineVariant = Color(0xFF2A3546),

    surfaceBright = Color(0xFF2A3546),
    surfaceDim = Neon.night,
    surfaceContainer = Color(0xFF1A2230),
    surfaceContainerHigh = Color(0xFF1E2837),
    surfaceContainerHighest = Color(0xFF232E3F),
    surfaceContainerLow = Color(0xFF141B27),
    surfaceContainerLowest = Neon.night
)

/**
 * Sets fewer roles than DarkColors, so roles left out here, such as surfaceTint, surfaceBright and
 * surfaceDim, take lightColorScheme's defaults rather than mirroring the dark values.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00A6C8),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFCFF4FF),
    onPrimaryContainer = Color(0xFF00313D),

    secondary = Color(0xFF5B3FD9),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE6DEFF),
    onSecondaryContainer = Color(0xFF1C0A5C),

    tertiary = Color(0xFFE64A7A),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFD9E2),
    onTertiaryContainer = Color(0xFF3E0018),

    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF0F1722),

    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0F1722),
    surfaceVariant = Color(0xFFE6ECF3),
    onSurfaceVariant = Color(0xFF4A5566),

    outline = Color(0xFFC3CDDA),
    outlineVariant = Color(0xFFDDE4ED),

    surfaceContainer = Color(0xFFEFF3F8),
    surfaceContainerHigh = Color(0xFFE9EEF5),
    surfaceContainerHighest = Color(0xFFE3E9F1),
    surfaceContainerLow = Color(0xFFF7F9FC),
    surfaceContainerLowest = Color.White
    // Інші (error/inverse...) підуть із дефолтів M3
)

// -----------------------------
// Typography (трохи відчутніша ієрархія)
// -----------------------------
private val BaseType = Typography()
/**
 * Starts from the default Material Typography and overrides only weight and letter spacing, so
 * sizes and line heights stay as in BaseType, and the display, body, titleSmall and labelMedium
 * styles are left unchanged.
 */
private val AppTypography = BaseType.copy(
    headlineLarge = BaseType.headlineLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp),
    headlineMedium = BaseType.headlineMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp),
    headlineSmall = BaseType.headlineSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp),
    titleLarge = BaseType.titleLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp),
    titleMedium = BaseType.titleMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.sp),
    labelLarge = BaseType.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp),
    labelSmall = BaseType.labelSmall.copy(fontWeight = FontWeight.Medium, letterSpacing = 1.0.sp)
)

// -----------------------------
// Shared text styles (для стабільності цифр/ліній)
// -----------------------------
val StatValueStyle: TextStyle = TextStyle(
    fontSize = 22.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.Monospace, // рівномірна ширина => чітке зведення
    letterSpacing = 0.sp
)

/**
 * Built with copy, so it keeps the monospace family, bold weight and zero spacing and changes only
 * the size, from 22 to 30 sp.
 */
val BigStatValueStyle: TextStyle =
    StatValueStyle.copy(fontSize = 30.sp)

// -----------------------------
// Shapes
// -----------------------------
val buttonShape: RoundedCornerShape = RoundedCornerShape(14.dp)
/**
 * small has the same 14 dp radius as buttonShape. Only components that read MaterialTheme.shapes
 * get these radii; GlassSurface and StatTile pass their own shapes.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

// -----------------------------
// CompositionLocal: прапорець теми
// -----------------------------
val LocalDarkTheme = staticCompositionLocalOf { true }

// -----------------------------
// OutdoorTheme — обираємо палітру за прапорцем
// -----------------------------
@Composable
fun OutdoorTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The boolean is the only input, so a ThemeMode such as SYSTEM must be resolved to true or
    // false before this call.
    val colors = if (dark) DarkColors else LightColors
    // The flag is provided around MaterialTheme so the primitives can branch on dark or light
    // without comparing colors. Because the local is static, changing dark recomposes the whole
    // content block, not just the composables that read it.
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        // content is passed straight through, so everything it emits sees this scheme, AppShapes
        // and AppTypography.
        MaterialTheme(
            colorScheme = colors,
            shapes = AppShapes,
            typography = AppTypography,
            content = content
        )
    }
}

/* ============================================================
 *  UI primitives (Neon × Glass) — адаптовано під світлу/темну
 * ============================================================ */

@Composable
fun accentGradient(): Brush {
    // Reads the live scheme, so the gradient changes with the theme: DarkColors' primary and
    // secondary in dark mode, LightColors' in light mode.
    val c = MaterialTheme.colorScheme
    // With no start or end offsets the gradient runs diagonally across the drawn bounds, from the
    // top-left corner to the bottom-right.
    return Brush.linearGradient(listOf(c.primary, c.secondary)) // лінійний градієнт
}

/** Скло — напівпрозора панель з м’якою тінню й тонкою обведкою. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    content: @Composable () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val isDark = LocalDarkTheme.current
    // Example: in dark mode the 1 dp border is primary at 28% opacity, and in light mode at 22%.
    val borderAlpha = if (isDark) 0.28f else 0.22f

    // The surface color is 85% opaque so what lies behind shows through. tonalElevation 0 keeps
    // the surface tint from shifting that color, and the depth comes only from the 10 dp shadow.
    Surface(
        modifier = modifier,
        shape = shape,
        color = cs.surface.copy(alpha = 0.85f),
        contentColor = cs.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, cs.primary.copy(alpha = borderAlpha)),
        content = content
    )
}

/** Неонова кнопка з градієнтною заливкою. */
@Composable
fun GradientButton(
    text: String, onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp
) {
    val cs = MaterialTheme.colorScheme
    val isDark = LocalDarkTheme.current
    // The dark branch uses the scheme's onPrimary; the light branch always uses Color.White,
    // whatever LightColors sets.
    val textColor = if (isDark) cs.onPrimary else Color.White
    // Modifier order matters here. alpha comes first, so a disabled button dims gradient and text
    // together, to 45%. defaultMinSize sets a 52 dp floor but lets long text grow taller. clip
    // precedes background so the gradient is rounded. clickable comes last, so the ripple stays
    // inside the shape, and with enabled false it ignores taps.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .defaultMinSize(minHeight = height)
            .clip(buttonShape)
            .background(accentGradient())
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The explicit Bold overrides the SemiBold that AppTypography gives titleMedium.
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
    }
}

/** Декоративний заголовок секції (apps like) — *без* матеріального ripple. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so casing does not depend on the device locale.
    // The 1.8 sp spacing replaces the 1.0 sp that AppTypography sets for labelSmall.
    Text(
        text = text.uppercase(),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.8.sp
        ),
        modifier = modifier
    )
}

/** Етикетка з числом-кружечком. */
@Composable
fun NumberBadge(number: Int) {
    // Uses the same text-color rule as GradientButton: onPrimary in dark mode, white in light
    // mode.
    val isDark = LocalDarkTheme.current
    // A fixed 28 dp circle filled with the shared accent gradient; clip before background makes
    // the fill round.
    Box(
        Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(accentGradient()),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "$number",
            style = MaterialTheme.typography.labelLarge,
            color = if (isDark) MaterialTheme.colorScheme.onPrimary else Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Заголовок кроку з номером. */
@Composable
fun StepHeader(number: Int, title: String) {
    // Center alignment lines the 28 dp badge up with the title's text height.
    Row(verticalAlignment = Alignment.CenterVertically) {
        NumberBadge(number)
        Spacer(Modifier.width(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

/* ============================================================
 *  Тригер перемикання теми
 * ============================================================ */

@Composable
fun ThemeToggleButton(
    mode: ThemeMode,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The icon shows the current mode. What a tap changes is left entirely to the caller's
    // onClick.
    IconButton(onClick = onClick, modifier = modifier) {
        // Used as an expression, so the when must cover every ThemeMode value; a new mode will not
        // compile until it is given an icon here.
        val icon = when (mode) {
            ThemeMode.DARK -> Icons.Filled.DarkMode
            ThemeMode.LIGHT -> Icons.Filled.LightMode
            ThemeMode.SYSTEM -> Icons.Filled.BrightnessAuto
        }
        // The description includes mode.label, so screen readers announce the current mode along
        // with the hint.
        Icon(
            imageVector = icon,
            contentDescription = "Theme: ${mode.label}. Tap to change",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/** Плитка статистики. */
@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The same 16 dp shape is passed to both clip and border so the outline follows the clipped
    // corners. padding comes last, so it insets the content inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(cs.surfaceVariant.copy(alpha = 0.7f))
            .border(1.dp, cs.primary.copy(alpha = 0.18f), RoundedCornerShape(16.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The label is held to one line with no overflow set, so a long label is clipped
            // rather than ellipsized.
            Text(
                label.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = cs.onSurfaceVariant,
                maxLines = 1
            )
            // Shrinks StatValueStyle to 14 sp but keeps its monospace family, so digits have equal
            // widths across tiles. softWrap false with maxLines 1 keeps the value on one line, and
            // a long value ends in an ellipsis.
            Text(
                value,
                style = StatValueStyle.copy(fontSize = 14.sp),
                color = cs.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}
