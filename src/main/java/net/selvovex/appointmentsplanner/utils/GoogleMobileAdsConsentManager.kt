package net.selvovex.appointmentsplanner.utils

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers the user's ad consent through the User Messaging Platform and tells whether ads may be
 * requested and whether the privacy options entry has to be offered in the settings.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** Called once the consent step is over, with the error if it failed. */
    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Updates the consent information and shows the consent form when one is required.
     */
    fun gatherConsent(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    listener.consentGatheringComplete(formError)
                }
            },
            { requestConsentError ->
                listener.consentGatheringComplete(requestConsentError)
            }
        )
    }

    /**
     * Shows the privacy options form, from which the user can change the consent given.
     */
    fun showConsentForm(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            listener.consentGatheringComplete(formError)
        }
    }

    companion object {
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: synchronized(this) {
                instance ?: GoogleMobileAdsConsentManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
