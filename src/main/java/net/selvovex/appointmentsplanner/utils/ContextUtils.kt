package net.selvovex.appointmentsplanner.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose resources use the language the user chose in the settings instead of the
 * device language.
 */
class ContextUtils(base: Context) : ContextWrapper(base) {

    companion object {
        /**
         * Returns a context configured for the locale. The locale also becomes the default one, so
         * dates formatted anywhere in the app follow it.
         */
        fun wrapWithLocale(context: Context, locale: Locale): ContextWrapper {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            Locale.setDefault(locale)
            return ContextUtils(context.createConfigurationContext(configuration))
        }
    }
}
