/*
 * Holds one palette as color strings in hex notation, together with an isDark flag that tells
 * which palette it is.
 */
package net.selvovex.appointmentsplanner.theme

/**
 * Every color is a plain string, so each consumer has to parse it itself.
 */
data class ThemeColors(
    val primary: String,
    val primaryDark: String,
    val primaryLight: String,
    val onPrimary: String,
    val background: String,
    val surface: String,
    val surfaceVariant: String,
    val error: String,
    val errorContainer: String,
    val textPrimary: String,
    val textSecondary: String,
    val textTertiary: String,
    val textAccent: String,
    val unavailableHours: String,
    val border: String,
    val white: String,
    val black: String,
    val gray: String,
    val red: String,
    val accent: String,
    val onAccent: String,
    val warning: String,
    val isDark: Boolean
)
