/*
 * Drives the premium gate through preference keys, GracePeriodManager and private BillingManager
 * members reached by reflection. writePaidState writes the keys that make up the paid state.
 * deliverEmptyPurchaseList clears GracePeriodManager's last evaluation time and calls
 * removePremium, which hands the empty result to the grace logic. Server refusals are counted
 * after that call returns, so awaitServerRefusals polls SERVER_VERIFICATION_ERROR_COUNT through
 * settle() for up to 5 seconds.
 */
package net.selvovex.appointmentsplanner.utils.billing

import net.selvovex.appointmentsplanner.settle
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog
import net.selvovex.appointmentsplanner.utils.AdsUtils
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.GoogleMobileAdsConsentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The premium gate: no store answers here, so the app stays unpaid unless a test writes the paid
 * state the way BillingManager.activatePremium does.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {

    private val prefs get() = ApplicationPreferences.getInstance()

    @Before
    fun startUnpaid() = GracePeriodManager.onPurchaseRestored() // its flags outlive a test's application

    @Test
    fun freeLimitAndAdsHoldAnUnpaidUserAndAPaidStateLiftsThem() {
        // One hour from now, so all 20 appointments lie in the future; the last starts 20 hours
        // ahead.
        val start = System.currentTimeMillis() + HOUR
        repeat(20) { i ->
            AppointmentsDBHelper.getInstance().addAppointment(
                Appointment.Builder().withTitle("Client $i").withStartTime(start + i * HOUR).build()
            )
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Consent is gathered with an empty callback before any ad decision is asked for.
        GoogleMobileAdsConsentManager.getInstance(activity).gatherConsent(activity) {}
        // After this reset, 14 exits still show no interstitial and the 15th turns one on for an
        // unpaid user.
        AdsUtils.setAdCounter(-10)
        repeat(14) { AdsUtils.incrementExitCount() }
        assertFalse(AdsUtils.shouldShowInterstitial())
        AdsUtils.incrementExitCount()

        assertFalse(BillingUtils.isPremium())
        // Twenty saved appointments are enough to reach the free limit, which also blocks
        // canAddAppointments.
        assertTrue(BillingUtils.isFreeLimitReached())
        assertTrue(BillingUtils.isSyncDisabled())
        assertFalse(prefs.canAddAppointments())
        assertTrue(AdsUtils.shouldShowInterstitial())

        // The same paid state lifts every gate at once, including the interstitial that was due
        // after 15 exits.
        writePaidState()

        assertTrue(BillingUtils.isPremium())
        assertFalse(BillingUtils.isFreeLimitReached())
        assertFalse(BillingUtils.isSyncDisabled())
        assertTrue(prefs.canAddAppointments())
        assertFalse(AdsUtils.shouldShowInterstitial())
    }

    @Test
    fun emptyPurchaseListGivesGraceOnlyToAPaidStateAndRefusedChecksRevokeItAtTheDeadline() {
        // An empty purchase list with no paid state gives no grace.
        deliverEmptyPurchaseList()
        assertFalse(GracePeriodManager.isInGracePeriod())
        assertFalse(BillingUtils.isPremium())

        writePaidState()
        deliverEmptyPurchaseList()
        assertTrue(GracePeriodManager.isInGracePeriod())
        assertTrue(BillingUtils.isPremium())
        // A first server refusal does not revoke premium.
        awaitServerRefusals(1)
        assertTrue(BillingUtils.isPremium())

        // A day later the check is asked again; its second refusal sets a 7-day deadline.
        val now = System.currentTimeMillis()
        // Moving the grace start back 25 hours puts it more than a day in the past, so the next
        // evaluation asks the server again.
        prefs.putLong("GRACE_PERIOD_START_TIME", now - 25 * HOUR)
        deliverEmptyPurchaseList()
        awaitServerRefusals(2)
        assertTrue(BillingUtils.isPremium())
        val deadline = prefs.getLong("GRACE_PERIOD_DEADLINE_TIME", 0L)
        // A one-minute margin either side allows for the time the test takes between now and the
        // refusal.
        assertTrue(deadline > now + 7 * 24 * HOUR - 60_000 && deadline < now + 7 * 24 * HOUR + 60_000)

        // Once the deadline has passed, premium is revoked.
        prefs.putLong("GRACE_PERIOD_DEADLINE_TIME", System.currentTimeMillis() - 1000)
        deliverEmptyPurchaseList()
        // Lets the revocation finish before premium is checked.
        settle()
        assertFalse(BillingUtils.isPremium())
        assertFalse(GracePeriodManager.isInGracePeriod())
        assertTrue(GracePeriodManager.isGracePeriodExpired())
    }

    @Test
    fun shoppingDialogShowsThePlansAndAPurchaseReachesTheBillingClient() {
        // The offered product uses the same id as SKU, and its price must reach the dialog's
        // textTheme view.
        offerProduct("net.selvovex.appointments.one.month", "$4.99")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Clearing the log leaves only this test's lines for the purchase check.
        ShadowLog.clear()

        ShoppingDialog.show(activity, "test")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val oneMonth = dialog.findViewById<View>(R.id.btnOneMonth)
        assertEquals(View.VISIBLE, oneMonth.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnThreeMonth).visibility)
        assertEquals("$4.99", dialog.findViewById<TextView>(R.id.textTheme).text.toString())

        oneMonth.performClick()

        // No store answers here, so the purchase is judged by BillingManager's log line; premium
        // stays off.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").any { it.msg.startsWith("startPurchaseFlow billingResult=") })
        assertFalse(BillingUtils.isPremium())
    }

    private fun writePaidState() {
        // Three parts make up the paid state: the flag, the active SKU and a token saved with that
        // SKU.
        prefs.putBoolean("IS_FULL_PREMIUM", true)
        prefs.putString("ACTIVE_SKU", SKU)
        GracePeriodManager.savePurchaseToken("test-purchase-token", SKU)
    }

    /** What BillingManager does when the store's subscription query comes back empty. */
    private fun deliverEmptyPurchaseList() {
        // The evaluation ignores calls within 2 s of the previous one; the test's clock moves on.
        GracePeriodManager::class.java.getDeclaredField("lastEvaluationTime").apply { isAccessible = true }.setLong(null, 0L)
        // removePremium is private, so it is invoked on the singleton by reflection.
        BillingManager::class.java.getDeclaredMethod("removePremium").apply { isAccessible = true }
            .invoke(BillingManager.getInstance())
    }

    private fun awaitServerRefusals(count: Int) {
        val until = System.currentTimeMillis() + 5000
        while (prefs.getInt("SERVER_VERIFICATION_ERROR_COUNT", 0) < count && System.currentTimeMillis() < until) {
            settle()
        }
        // Checked after the loop, so a 5-second timeout fails with the count actually reached.
        assertEquals(count, prefs.getInt("SERVER_VERIFICATION_ERROR_COUNT", 0))
    }

    /** Product details as the store would send them, so the dialog has a price and a plan to buy. */
    private fun offerProduct(productId: String, price: String) {
        // priceAmountMicros 4990000 is 4.99 in millionths; P1M is a one-month period; the id and
        // formattedPrice come from the arguments.
        val json = """{"productId":"$productId","type":"subs","title":"One month","name":"One month","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"offer-token","offerTags":[],
            "pricingPhases":[{"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$price",
            "billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        // The JSON constructor is reached by reflection with its access check turned off.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
        // Replacing the singleton's product list gives the dialog a plan and price without a store
        // query.
        BillingManager::class.java.getDeclaredField("productDetailsList").apply { isAccessible = true }
            .set(BillingManager.getInstance(), listOf(details))
    }

    private companion object {
        /**
         * The same id as the product offered to the dialog.
         */
        const val SKU = "net.selvovex.appointments.one.month"
        const val HOUR = 60L * 60 * 1000
    }
}
