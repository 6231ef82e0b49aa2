package net.selvovex.appointmentsplanner.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Outcome of a phone number check: formattedNumber is the number in E.164 form ("+34612345678")
 * when isValid is true, and null otherwise.
 */
data class PhoneValidationResult(val isValid: Boolean, val formattedNumber: String?)

/**
 * Phone number checks for WhatsApp links. Country codes are ISO 3166 region codes such as "ES",
 * the form CountryCodePickerHelper stores.
 */
object PhoneUtils {

    private var deviceRegion: String? = null

    /**
     * Remembers the region of the SIM, or else of the network, for numbers checked without a
     * country code.
     */
    fun init(context: Context) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        deviceRegion = (telephony?.simCountryIso?.takeIf { it.isNotBlank() } ?: telephony?.networkCountryIso)
            ?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)
    }

    /**
     * A number without an international prefix is read as a number of the given country. The
     * number is valid when the platform's phone number library accepts it for that country.
     */
    fun validatePhoneNumber(phone: String, countryCode: String?): PhoneValidationResult {
        val region = (countryCode?.takeIf { it.isNotBlank() } ?: deviceRegion)?.uppercase(Locale.ROOT)
        val formatted = PhoneNumberUtils.formatNumberToE164(phone, region)
        return PhoneValidationResult(formatted != null, formatted)
    }
}
