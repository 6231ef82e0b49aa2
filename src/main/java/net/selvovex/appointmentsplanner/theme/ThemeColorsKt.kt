/*
 * Defines the light and dark palettes as private values, so only code in this file can read them.
 * The two share the error, red, warning, accent, white, black, gray, unavailableHours and
 * primaryLight values. They differ in primary, surfaces and text, where the dark palette pairs
 * dark backgrounds with white or light-gray text.
 */
package net.selvovex.appointmentsplanner.theme

private val lightColors = ThemeColors(
    primary = "#26A69A",
    primaryDark = "#009688",
    primaryLight = "#E0F2F1",
    onPrimary = "#FFFFFF",
    background = "#FFFFFF",
    surface = "#f5fbfa",
    surfaceVariant = "#E0F2F1",
    error = "#E53935",
    errorContainer = "#FFEBEE",
    textPrimary = "#616161",
    textSecondary = "#424242",
    textTertiary = "#616161",
    textAccent = "#26A69A",
    unavailableHours = "#d1d1d1",
    border = "#85CBC425",
    white = "#FFFFFF",
    black = "#212121",
    gray = "#424242",
    red = "#F44336",
    accent = "#54636C",
    onAccent = "#FFFFFF",
    warning = "#FF9800",
    isDark = false
)

private val darkColors = ThemeColors(
    primary = "#16635C",
    primaryDark = "#12524c",
    primaryLight = "#E0F2F1",
    onPrimary = "#FFFFFF",
    background = "#1E1E1E",
    surface = "#2A2A2A",
    surfaceVariant = "#363636",
    error = "#E53935",
    errorContainer = "#442726",
    textPrimary = "#FFFFFF",
    textSecondary = "#CCCCCC",
    textTertiary = "#B3B3B3",
    textAccent = "#22958A",
    unavailableHours = "#d1d1d1",
    border = "#333333",
    white = "#FFFFFF",
    black = "#212121",
    gray = "#424242",
    red = "#F44336",
    accent = "#54636C",
    onAccent = "#FFFFFF",
    warning = "#FF9800",
    isDark = true
)
