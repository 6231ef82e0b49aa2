/*
 * Runs three Robolectric tests of Utils: filling a placeholder template from an Appointment,
 * writing a CSV row, and building a picked date. The expected date and hour come from
 * Utils.formatDate and Utils.formatHour themselves, so the check holds in any locale or time zone.
 * The (service) placeholder is resolved through a colour label that is saved to
 * ApplicationPreferences before the template is filled.
 */
package net.selvovex.appointmentsplanner.utils

import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** The message templates that reminders and confirmations are filled from, and the dates that pickers give. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val prefs get() = ApplicationPreferences.getInstance()

    @Test
    fun aTemplateIsFilledFromTheAppointment() {
        // A fixed epoch-millisecond instant, so the date and hour are computed from the same value
        // on both sides.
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
        // Keyed by the same colour string the appointment carries; this is how (service) becomes
        // Cut.
        prefs.saveLocalColorLabels(mapOf("#80CBC4" to label))

        val text = Utils.fillAppointmentTemplate(
            "(name)|(number)|(description)|(address)|(price)|(service)|(date)|(hour)", appointment)

        assertEquals(
            "Anna|600111222|Haircut|Main St 1|EUR 25.0|Cut|${Utils.formatDate(start)}|${Utils.formatHour(start)}", text)
    }

    @Test
    fun aCsvCellHoldingTheDelimiterOrAQuoteIsQuoted() {
        val appointment = Appointment.Builder().withTitle("Lee, Ann").withDescription("Cut \"short\"").withStartTime(1_700_000_000_000L).build()
        // The map turns on only the name and description columns.
        val csv = Utils.Exporter.exportAppointmentsCsv(RuntimeEnvironment.getApplication(), listOf(appointment), "",
            mapOf("name" to true, "description" to true))
        // Index 1 skips the header line. The cell with a comma is wrapped in quotes, inner quotes
        // are doubled, and the row starts with 1 and ends with a comma.
        assertEquals("1,\"Lee, Ann\",\"Cut \"\"short\"\"\",", csv.lines()[1])
    }

    @Test
    fun aDatePickedInTheAfternoonStartsAtMidnight() {
        // Only the seconds are set, so the milliseconds come from the current clock; the result
        // must still come out at zero.
        val afternoon = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 18, 21, 37, 5) }.timeInMillis
        val picked = Calendar.getInstance().apply { timeInMillis = Utils.buildDateMillis(2026, Calendar.DECEMBER, 24, afternoon, true) }
        // Comparing all fields as one list shows every wrong field in a single failure.
        assertEquals(listOf(2026, Calendar.DECEMBER, 24, 0, 0, 0, 0), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { picked.get(it) })
    }
}
