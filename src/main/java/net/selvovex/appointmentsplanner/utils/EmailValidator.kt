package net.selvovex.appointmentsplanner.utils

import android.util.Patterns

/**
 * Checks the form of an email address (name@domain.tld), not whether it exists.
 */
class EmailValidator {

    fun isValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
