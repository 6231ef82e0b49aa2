package net.selvovex.appointmentsplanner.utils

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.android.billingclient.api.Purchase
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import java.text.Normalizer
import java.util.Date
import java.util.Locale

/**
 * Small helpers shared by Kotlin and Java code. Java reaches them through ExtensionsKt, with the
 * receiver passed as the first argument.
 */

/**
 * The parsed colour, or the default appointment colour when the text is null or is not a colour
 * that Color.parseColor accepts.
 */
fun String?.parseColorOrDefault(): Int {
    return try {
        Color.parseColor(this)
    } catch (e: Exception) {
        Color.parseColor(Appointment.DEFAULT_COLOR)
    }
}

/**
 * Card background for the light theme: the colour mixed 70% of the way towards white.
 */
fun String?.parseLightColor(): Int = ColorUtils.blendARGB(parseColorOrDefault(), Color.WHITE, 0.7f)

/**
 * Card background for the dark theme: the colour mixed half of the way towards black.
 */
fun String?.parseFallbackColor(): Int = ColorUtils.blendARGB(parseColorOrDefault(), Color.BLACK, 0.5f)

/**
 * Brings "#RRGGBB", "RRGGBB", "#AARRGGBB" and "AARRGGBB" to one upper-case form with a leading
 * '#'. Anything else, null included, throws IllegalArgumentException.
 */
fun String?.normalizeHexColor(): String {
    val digits = this?.trim()?.removePrefix("#")
        ?: throw IllegalArgumentException("No colour given")
    require((digits.length == 6 || digits.length == 8) && digits.all { Character.digit(it, 16) >= 0 }) {
        "Not a hex colour: $this"
    }
    return "#" + digits.uppercase(Locale.ROOT)
}

/**
 * A positive duration in seconds is returned as it is. Null, zero or a negative value becomes
 * the length of one time slot of the current slot format (appDifferenceFormat): 1 is 15 minutes,
 * 2 is 30, 3 is 20, 4 is 10 and any other value is one hour.
 */
fun Long?.resolveDurationSeconds(): Long {
    if (this != null && this > 0) return this
    return when (ApplicationPreferences.getInstance().getAppDifferenceFormat()) {
        1 -> 15 * 60L
        2 -> 30 * 60L
        3 -> 20 * 60L
        4 -> 10 * 60L
        else -> 60 * 60L
    }
}

fun Long?.orZero(): Long = this ?: 0L

/**
 * Strips accents and other combining marks, so "Çà é" becomes "Ca e".
 */
fun removeDiacritics(text: String): String {
    return Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
}

/**
 * Whether the current user may edit this appointment in its group, as ApplicationPreferences
 * decides for the edit screen.
 */
fun Appointment.isEditableByUser(): Boolean = ApplicationPreferences.getInstance().canEditAppointment(this)

/**
 * A copy that shares nothing mutable with the original: the emails list and each EmailItem in it
 * are copied too, so changing the copy leaves the original alone.
 */
fun MyGroupItem.deepCopy(): MyGroupItem {
    val copy = MyGroupItem(name, createdBy, groupId)
    copy.accepted = accepted
    copy.emails = emails?.map { it.copyOf() }
    copy.deleted = deleted
    copy.canEdit = canEdit
    copy.lastUpdateTimestamp = lastUpdateTimestamp?.let { Date(it.time) }
    return copy
}

private fun EmailItem.copyOf(): EmailItem {
    val copy = EmailItem()
    copy.email = email
    copy.canEdit = canEdit
    copy.allowAddNewAppointments = allowAddNewAppointments
    copy.allowEditOthersAppointments = allowEditOthersAppointments
    copy.allowEditHisAppointments = allowEditHisAppointments
    copy.allowDeleteOthersAppointments = allowDeleteOthersAppointments
    copy.allowDeleteHisAppointments = allowDeleteHisAppointments
    copy.isTitleConfidential = isTitleConfidential
    copy.isNumberConfidential = isNumberConfidential
    copy.isDescriptionConfidential = isDescriptionConfidential
    copy.isPriceConfidential = isPriceConfidential
    copy.isAddressConfidential = isAddressConfidential
    return copy
}

/**
 * The first product id of the purchase (a purchase made through this app holds one), or "" when
 * it holds none.
 */
val Purchase.firstProductId: String
    get() = products.firstOrNull() ?: ""
