/*
 * Keeps one shared ThemeManager that converts a Theme choice into the AppCompat default night
 * mode. It also reports whether a context's current configuration is in night mode.
 */
package net.selvovex.appointmentsplanner.theme

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

class ThemeManager private constructor() {

    companion object {
        private var INSTANCE: ThemeManager? = null
        /**
         * Creates the instance on first access and returns the same one afterwards.
         */
        val instance: ThemeManager
            get() {
                if (INSTANCE == null) {
                    INSTANCE = ThemeManager()
                }
                return INSTANCE!!
            }
    }

    fun applyTheme(theme: Theme) {
        when (theme) {
            Theme.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            Theme.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            Theme.SYSTEM -> {
                // API 29 and higher follow the system dark setting. Older versions use AppCompat's
                // battery-saver-based mode instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                }
            }
        }
    }

    fun isDarkModeEnabled(context: Context): Boolean {
        // The mask isolates the night bits of uiMode. The result reflects the context's
        // configuration, not the last theme passed to applyTheme.
        val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

}
