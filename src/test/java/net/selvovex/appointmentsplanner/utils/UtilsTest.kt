package net.selvovex.appointmentsplanner.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The helpers that reminders and labels rest on: WhatsApp numbers, message templates, and label
 * colours and durations.
 */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = ApplicationPreferences.getInstance()

    @Test
    fun phoneNumbersAreReadWithTheChosenCountry() {
        val local = PhoneUtils.validatePhoneNumber("612 345 678", "ES")
        assertTrue(local.isValid)
        assertEquals("+34612345678", local.formattedNumber)

        // an international number keeps its own country whatever the chosen one is
        assertEquals("+447911123456", PhoneUtils.validatePhoneNumber("+44 7911 123456", "ES").formattedNumber)

        val tooShort = PhoneUtils.validatePhoneNumber("612", "ES")
        assertFalse(tooShort.isValid)
        assertNull(tooShort.formattedNumber)
    }

    @Test
    fun whatsAppOpensTheLinkOfTheFormattedNumberOnlyWithACountryCode() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
                addDataAuthority("wa.me", null)
            })

        prefs.setCountryCode("")
        assertFalse(Utils.sendWhatsAppMessage(context, "612 345 678", "See you at 10"))

        prefs.setCountryCode("ES")
        assertTrue(Utils.sendWhatsAppMessage(context, "612 345 678", "See you at 10"))
        val opened = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Uri.parse("https://wa.me/34612345678?text=See%20you%20at%2010"), opened.data)
    }

    @Test
    fun aTemplateIsFilledFromTheAppointment() {
        val start = 1_700_000_000_000L
        val appointment = Appointment.Builder()
            .withTitle("Anna")
            .withNumber("600111222")
            .withDescription("Haircut")
            .withAddress("Main St 1")
            .withPrice(25.0)
            .withCurrency("EUR")
            .withColor("#80CBC4")
            .withStartTime(start)
            .build()
        val label = ColorLabelCloudItem().apply { color = "#80CBC4"; label = "Cut" }
        prefs.saveLocalColorLabels(mapOf("#80CBC4" to label))

        val text = Utils.fillAppointmentTemplate(
            "(name)|(number)|(description)|(address)|(price)|(service)|(date)|(hour)", appointment)

        assertEquals(
            "Anna|600111222|Haircut|Main St 1|EUR 25.0|Cut|${Utils.formatDate(start)}|${Utils.formatHour(start)}", text)
    }

    @Test
    fun labelColoursAndDurationsFallBackToTheDefaults() {
        assertEquals(Color.RED, "#FF0000".parseColorOrDefault())
        assertEquals(Color.parseColor(Appointment.DEFAULT_COLOR), "not a colour".parseColorOrDefault())
        assertEquals(Color.parseColor(Appointment.DEFAULT_COLOR), (null as String?).parseColorOrDefault())

        assertEquals("#ABC123", "abc123".normalizeHexColor())
        assertEquals("#80ABC123", " #80abc123 ".normalizeHexColor())
        assertTrue(runCatching { "#12345".normalizeHexColor() }.exceptionOrNull() is IllegalArgumentException)

        // an unset duration lasts one time slot of the chosen slot format; a set one is kept
        prefs.setAppDifferenceFormat(2)
        assertEquals(30 * 60L, (null as Long?).resolveDurationSeconds())
        assertEquals(5400L, 5400L.resolveDurationSeconds())
        prefs.setAppDifferenceFormat(0)
        assertEquals(60 * 60L, 0L.resolveDurationSeconds())
    }
}
