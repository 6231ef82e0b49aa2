/*
 * Defines an appointment record that Firestore maps to and from documents, that Android passes
 * between components as a Parcelable, and that sorts by start time. Nullable fields hold the data.
 * Builder fills a fresh instance one field at a time, and duplicate() copies through that Builder,
 * replacing nulls with defaults. Reminder and notification times are computed as startTime minus
 * an offset. The ...ConfidentialAware getters ask ApplicationPreferences whether a field must be
 * masked before they return it. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order.
 */
package net.selvovex.appointmentsplanner.appointments.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils

@IgnoreExtraProperties
@Keep
class Appointment : Comparable<Appointment>, Parcelable {

    var title: String? = null
    var description: String? = null
    var number: String? = null
    var address: String? = null
    /**
     * Most fields are nullable but start with non-null defaults, because a stored document may
     * lack a field or hold null. The methods in this class fall back with ?: before they use these
     * values.
     */
    var price: Double? = 0.0
    var currency: String? = null
    var status: Int? = 0
    /**
     * startTime is the only non-null time value. It alone decides equals, hashCode and the first
     * key of compareTo, and every derived timestamp subtracts an offset from it.
     */
    var startTime: Long = 0
    /**
     * getNotificationTimeStamp subtracts this offset from startTime.
     */
    var notificationBefore: Long? = 0
    /**
     * getSMSReminderBeforeTimestamp subtracts this offset from startTime. The pattern on the next
     * line is the template that getSMSText fills.
     */
    var sMSReminderBefore: Long? = 0
    var sMSReminderBeforeTextPattern: String? = null
    /**
     * This is the second reminder pair, used by getSMSReminderBefore2Timestamp and getSMSText2.
     */
    var sMSReminderBefore2: Long? = 0
    var sMSReminderBeforeTextPattern2: String? = null
    /**
     * getSMSConfirmText fills this template.
     */
    var sMSConfirmTextPattern: String? = null

    var uid: String? = null

    var deleted: Boolean? = false

    var groupId: String? = null

    /**
     * New instances, including those made by Builder, start with DEFAULT_COLOR. duplicate() still
     * copies a null color as null.
     */
    var color: String? = DEFAULT_COLOR

    /**
     * duration starts as null and is not set to DEFAULT_DURATION here.
     */
    var duration: Long? = null

    var createdBy: String? = null

    var notes: String? = null

    //==========Recurring
    var isRecurring: Boolean? = false

    /**
     * 0 matches RECURRING_TYPE_NONE, one of the RECURRING_TYPE_* constants declared below.
     */
    var recurringType: Int? = 0

    var recurringInterval: Int? = 0

    var recurringStartTime: Long? = 0

    var recurringEndTime: Long? = 0

    var recurringOccurrences: Int? = 0

    var recurringValue: Int? = 0

    @ServerTimestamp
    var lastUpdateTimestamp: Date? = null


    /**
     * Returns a new instance with the fields copied through Builder. uid and lastUpdateTimestamp
     * are not copied, so the copy has a null uid and a null timestamp. A null recurringInterval
     * becomes 1 and a null recurringType becomes RECURRING_TYPE_NONE. Other null numbers become 0,
     * and null booleans become false. duration, color and all strings are copied as they are,
     * nulls included.
     */
    @Exclude
    fun duplicate(): Appointment {
        return Builder()
                .withTitle(title)
                .withNumber(number)
                .withDescription(description)
                .withAddress(address)
                .withNotificationBefore(notificationBefore ?: 0)
                .withSMSReminderBeforeTextPattern(sMSReminderBeforeTextPattern)
                .withSMSReminderBeforeTextPattern2(sMSReminderBeforeTextPattern2)
                .withSMSReminderBefore(sMSReminderBefore ?: 0)
                .withSMSReminderBefore2(sMSReminderBefore2 ?: 0)
                .withSMSConfirmTextPattern(sMSConfirmTextPattern)
                .withStartTime(startTime)
                .withStatus(status ?: 0)
                .withPrice(price ?: 0.0)
                .withCurrency(currency)
                .withDeleted(deleted ?: false)
                .withGroupId(groupId)
                .withDuration(duration)
                .withColor(color)
                .withCreatedBy(createdBy)
                .withNotes(notes)
                .withRecurring(isRecurring ?: false)
                .withRecurringType(recurringType ?: RECURRING_TYPE_NONE)
                .withRecurringInterval(recurringInterval ?: 1)
                .withRecurringStartTime(recurringStartTime ?: 0)
                .withRecurringEndTime(recurringEndTime ?: 0)
                .withRecurringOccurrences(recurringOccurrences ?: 0)
                .withRecurringValue(recurringValue ?: 0)
                .build()
    }

    /**
     * Passes the first reminder pattern and this appointment to Utils.fillAppointmentTemplate. A
     * null pattern is passed on as null.
     */
    @Exclude
    fun getSMSText(): String? {
        val appointment = this
        return Utils.fillAppointmentTemplate(sMSReminderBeforeTextPattern, appointment)
    }

    @Exclude
    fun getSMSText2(): String? {
        val appointment = this
        return Utils.fillAppointmentTemplate(sMSReminderBeforeTextPattern2, appointment)
    }

    @Exclude
    fun getSMSConfirmText(): String? {
        val appointment = this
        return Utils.fillAppointmentTemplate(sMSConfirmTextPattern, appointment)
    }

    /**
     * Returns startTime minus the offset plus 1, or 0 when the offset is null. For example,
     * startTime 10000 and offset 3000 give 7001. The second reminder adds 2 instead, so the same
     * offset gives 7002 there, and the two times stay distinct.
     */
    @Exclude
    fun getSMSReminderBeforeTimestamp(): Long {
        return sMSReminderBefore?.let { startTime - it + 1L } ?: 0L
    }

    @Exclude
    fun getSMSReminderBefore2Timestamp(): Long {
        return sMSReminderBefore2?.let { startTime - it + 2L } ?: 0L
    }

    fun getNotificationTimeStamp(): Long {
        return notificationBefore?.let { startTime - it } ?: 0L
    }

    /**
     * Two appointments are equal whenever their startTime values match, whatever their other
     * fields hold. Sets, and maps keyed on appointments, therefore keep at most one appointment
     * per start time.
     */
    @Exclude
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Appointment::class.java != other.javaClass) return false
        val that = other as Appointment

        return if (startTime != that.startTime) {
            false
        } else true

    }

    @Exclude
    override fun hashCode(): Int {
        // Folds the 64-bit startTime into an Int the same way Long.hashCode does, which keeps it
        // consistent with equals. For example, startTime 2^32+5 gives 5 xor 1 = 4.
        return (startTime xor startTime.ushr(32)).toInt()
    }

    /**
     * Returns five asterisks instead of the address when ApplicationPreferences reports the
     * address as confidential for the given item. The item may be null, and how null is treated is
     * left to ApplicationPreferences.
     */
    @Exclude
    fun getAddressConfidentialAware(item: MyGroupItem?): String? {
        if (ApplicationPreferences.getInstance().isAddressConfidential(item)) {
            return "*****"
        }
        return address
    }

    @Exclude
    fun getDescriptionConfidentialAware(item: MyGroupItem?): String? {
        if (ApplicationPreferences.getInstance().isDescriptionConfidential(item)) {
            return "*****"
        }
        return description
    }

    @Exclude
    fun getTitleConfidentialAware(item: MyGroupItem?): String? {
        if (ApplicationPreferences.getInstance().isTitleConfidential(item)) {
            return "*****"
        }
        return title
    }

    @Exclude
    fun getNumberConfidentialAware(item: MyGroupItem?): String? {
        if (ApplicationPreferences.getInstance().isNumberConfidential(item)) {
            return "*****"
        }
        return number
    }

    /**
     * A masked price comes back as 0.0, not null, so callers cannot tell it apart from a real
     * zero.
     */
    @Exclude
    fun getPriceConfidentialAware(item: MyGroupItem?): Double? {
        if (ApplicationPreferences.getInstance().isPriceConfidential(item)) {
            return 0.0
        }
        return price
    }

    /**
     * Joins the currency, a space and the price, treating a null currency as empty and a null
     * price as 0.0. For example, a null currency with price 12.5 gives " 12.5", and a masked price
     * with currency "EUR" gives "EUR 0.0".
     */
    @Exclude
    fun getPriceStringConfidentialAware(item: MyGroupItem?): String {
        if (ApplicationPreferences.getInstance().isPriceConfidential(item)) {
            return "${currency ?: ""} 0.0"
        }
        return "${currency ?: ""} ${price ?: 0.0}"
    }

    /**
     * The no-argument overloads mask in the same way as the item overloads above, but they use the
     * preference checks that take no group item.
     */
    @Exclude
    fun getAddressConfidentialAware(): String? {
        return if (ApplicationPreferences.getInstance().isAddressConfidential()) {
            "*****"
        } else address
    }

    @Exclude
    fun getTitleConfidentialAware(): String? {
        return if (ApplicationPreferences.getInstance().isTitleConfidential()) {
            "*****"
        } else title
    }

    @Exclude
    fun getDescriptionConfidentialAware(): String? {
        return if (ApplicationPreferences.getInstance().isDescriptionConfidential()) {
            "*****"
        } else description
    }

    @Exclude
    fun getNumberConfidentialAware(): String? {
        return if (ApplicationPreferences.getInstance().isNumberConfidential()) {
            "*****"
        } else number
    }

    @Exclude
    fun getPriceConfidentialAware(): Double? {
        return if (ApplicationPreferences.getInstance().isPriceConfidential()) {
            0.0
        } else price
    }

    @Exclude
    fun getPriceStringConfidentialAware(): String {
        return if (ApplicationPreferences.getInstance().isPriceConfidential()) {
            "${currency ?: ""} 0.0"
        } else {
            "${currency ?: ""} ${price ?: 0.0}"
        }
    }

    /**
     * Calls getSMSText and getSMSConfirmText, so the output depends on the template filling. It
     * also includes the current clock time, so two calls on the same object give different
     * strings.
     */
    @Exclude
    override fun toString(): String {
        return ("Appointment: title: " + title + " description: " + description + " number: " + number
                + " address: " + address + " status: " + status + " price: " + price
                + " currency: " + currency + " timestamp: " + startTime + " timestampToday:" + System.currentTimeMillis() + " notify before: " + notificationBefore
                + " sms text: " + getSMSText() + " sms confirm text: " + getSMSConfirmText() + " sms remind be before: " + sMSReminderBefore
                + " sms remind be before 2: " + sMSReminderBefore2 + " lastUpdateTimestamp: " + lastUpdateTimestamp + " deleted: " + deleted
                + " groupId: " + groupId + " createdBy: " + createdBy + " notes: " + notes
                + " isRecurring: " + isRecurring + " recurringType: " + recurringType + " recurringInterval: " + recurringInterval
                + " recurringStartTime: " + recurringStartTime + " recurringEndTime: " + recurringEndTime
                + " recurringValue: " + recurringValue)
    }

    /**
     * Firestore's mapper needs this no-argument constructor to create an instance before it sets
     * properties. Builder uses it as well.
     */
    constructor()

    /**
     * Builder wraps one Appointment, created together with the Builder. Each with... call sets one
     * field and returns the Builder so calls can be chained.
     */
    class Builder {

        private val appointment: Appointment

        init {
            appointment = Appointment()
        }

        fun withTitle(title: String?): Builder {
            appointment.title = title
            return this
        }

        fun withDescription(description: String?): Builder {
            appointment.description = description
            return this
        }

        fun withNumber(number: String?): Builder {
            appointment.number = number
            return this
        }

        fun withAddress(address: String?): Builder {
            appointment.address = address
            return this
        }

        fun withStartTime(startTime: Long): Builder {
            appointment.startTime = startTime
            return this
        }

        fun withSMSReminderBefore(sMSReminderBefore: Long): Builder {
            appointment.sMSReminderBefore = sMSReminderBefore
            return this
        }

        fun withSMSReminderBeforeTextPattern(sMSReminderBeforeTextPattern: String?): Builder {
            appointment.sMSReminderBeforeTextPattern = sMSReminderBeforeTextPattern
            return this
        }

        fun withSMSConfirmTextPattern(sMSConfirmTextPattern: String?): Builder {
            appointment.sMSConfirmTextPattern = sMSConfirmTextPattern
            return this
        }

        fun withSMSReminderBefore2(sMSReminderBefore2: Long): Builder {
            appointment.sMSReminderBefore2 = sMSReminderBefore2
            return this
        }

        fun withSMSReminderBeforeTextPattern2(sMSReminderBeforeTextPattern2: String?): Builder {
            appointment.sMSReminderBeforeTextPattern2 = sMSReminderBeforeTextPattern2
            return this
        }

        fun withStatus(status: Int): Builder {
            appointment.status = status
            return this
        }

        fun withPrice(price: Double): Builder {
            appointment.price = price
            return this
        }

        fun withCurrency(currency: String?): Builder {
            appointment.currency = currency
            return this
        }

        fun withNotificationBefore(notificationBefore: Long): Builder {
            appointment.notificationBefore = notificationBefore
            return this
        }

        fun withDeleted(deleted: Boolean): Builder {
            appointment.deleted = deleted
            return this
        }

        fun withGroupId(groupId: String?): Builder {
            appointment.groupId = groupId
            return this
        }

        fun withColor(color: String?): Builder {
            appointment.color = color
            return this
        }


        fun withDuration(duration: Long?): Builder {
            appointment.duration = duration
            return this
        }


        fun withCreatedBy(createdBy: String?): Builder {
            appointment.createdBy = createdBy
            return this
        }

        fun withNotes(notes: String?): Builder {
            appointment.notes = notes
            return this
        }

        fun withRecurring(isRecurring: Boolean): Builder {
            appointment.isRecurring = isRecurring
            return this
        }

        fun withRecurringInterval(interval: Int): Builder {
            appointment.recurringInterval = interval
            return this
        }

        fun withRecurringType(type: Int): Builder {
            appointment.recurringType = type
            return this
        }

        fun withRecurringStartTime(startTime: Long): Builder {
            appointment.recurringStartTime = startTime
            return this
        }

        fun withRecurringEndTime(endTime: Long): Builder {
            appointment.recurringEndTime = endTime
            return this
        }

        fun withRecurringOccurrences(occurrences: Int): Builder {
            appointment.recurringOccurrences = occurrences
            return this
        }

        fun withRecurringValue(value: Int): Builder {
            appointment.recurringValue = value
            return this
        }

        // Returns the wrapped instance itself, not a copy. Any with... call made after build
        // changes the appointment already returned, and calling build twice gives the same object.
        fun build(): Appointment {
            return appointment
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value. Numbers that were null are written as defaults, so they
     * come back non-null: a null duration returns as 0 and a null recurringInterval returns as 1.
     */
    protected constructor(`in`: Parcel) {
        title = `in`.readString()
        description = `in`.readString()
        number = `in`.readString()
        startTime = `in`.readLong()
        notificationBefore = `in`.readLong()
        sMSReminderBefore = `in`.readLong()
        sMSReminderBeforeTextPattern = `in`.readString()
        sMSConfirmTextPattern = `in`.readString()
        address = `in`.readString()
        sMSReminderBefore2 = `in`.readLong()
        sMSReminderBeforeTextPattern2 = `in`.readString()
        status = `in`.readInt()
        price = `in`.readDouble()
        currency = `in`.readString()
        // Booleans are sent as ints, where 1 means true and any other value means false.
        deleted = `in`.readInt() == 1
        groupId = `in`.readString()
        color = `in`.readString()
        duration = `in`.readLong()
        createdBy = `in`.readString()
        notes = `in`.readString()
        isRecurring = `in`.readInt() == 1
        recurringType = `in`.readInt()
        recurringInterval = `in`.readInt()
        recurringStartTime = `in`.readLong()
        recurringEndTime = `in`.readLong()
        recurringOccurrences = `in`.readInt()
        recurringValue = `in`.readInt()
    }

    /**
     * Writes null numbers as fallbacks. Here recurringInterval falls back to 1, while its field
     * default is 0. The string fields are handed to Parcel.writeString as they are, nulls
     * included.
     */
    @Exclude
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(number)
        dest.writeLong(startTime)
        dest.writeLong(notificationBefore ?: 0)
        dest.writeLong(sMSReminderBefore ?: 0)
        dest.writeString(sMSReminderBeforeTextPattern)
        dest.writeString(sMSConfirmTextPattern)
        dest.writeString(address)
        dest.writeLong(sMSReminderBefore2 ?: 0)
        dest.writeString(sMSReminderBeforeTextPattern2)
        dest.writeInt(status ?: 0)
        dest.writeDouble(price ?: 0.0)
        dest.writeString(currency)
        dest.writeInt(if (deleted == true) 1 else 0)
        dest.writeString(groupId)
        dest.writeString(color)
        dest.writeLong(duration ?: 0)
        dest.writeString(createdBy)
        dest.writeString(notes)
        dest.writeInt(if (isRecurring == true) 1 else 0)
        dest.writeInt(recurringType ?: 0)
        dest.writeInt(recurringInterval ?: 1)
        dest.writeLong(recurringStartTime ?: 0)
        dest.writeLong(recurringEndTime ?: 0)
        dest.writeInt(recurringOccurrences ?: 0)
        dest.writeInt(recurringValue ?: 0)
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Exclude
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Treats a null isRecurring as false.
     */
    @Exclude
    fun hasRecurring(): Boolean {
        return isRecurring == true
    }

    /**
     * Orders by startTime ascending and breaks ties by title, with a null title counted as an
     * empty string. For example, two appointments at the same time titled "B" and null sort with
     * the null-titled one first.
     */
    @Exclude
    override fun compareTo(another: Appointment): Int {
        return if (startTime == another.startTime) {
            (title ?: "").compareTo(another.title ?: "")
        } else {
            when {
                startTime < another.startTime -> -1
                startTime == another.startTime -> 0
                else -> 1
            }
        }
    }

    companion object {
        @Exclude
        @JvmField
        var STATUS_NO_STATUS = 0
        @Exclude
        @JvmField
        var STATUS_PENDING = 1
        @Exclude
        @JvmField
        var STATUS_CANCELED = 2
        @Exclude
        @JvmField
        var STATUS_COMPLETED = 3
        @Exclude
        @JvmField
        var STATUS_MISSED_APPOINTMENT = 4
        @Exclude
        @JvmField
        val DEFAULT_COLOR = "#80CBC4"
        @Exclude
        @JvmField
        val DEFAULT_DURATION = 1800L

        //==========Recurring
        @Exclude
        const val RECURRING_TYPE_NONE = 0
        @Exclude
        const val RECURRING_TYPE_DAILY = 1
        @Exclude
        const val RECURRING_TYPE_WEEKLY = 2
        @Exclude
        const val RECURRING_TYPE_MONTHLY = 3
        @Exclude
        const val RECURRING_TYPE_YEARLY = 4

        @Exclude
        @JvmStatic
        fun createDefaultAppointment(): Appointment {
            return getLastAppointment2()
        }

        fun getLastAppointment2(): Appointment {
            return LastAppointmentDBHelper.getInstance().lastAppointment
        }

        @Exclude
        const val RECURRING_MAX_DAYS = 366
        @Exclude
        const val RECURRING_MAX_OCCURRENCES = 60

        @Exclude
        const val RECURRING_VALUE_MONTHLY_DAY_NUMBER = 0
        @Exclude
        const val RECURRING_VALUE_MONTHLY_FIRST_WEEK = 1
        @Exclude
        const val RECURRING_VALUE_MONTHLY_SECOND_WEEK = 2
        @Exclude
        const val RECURRING_VALUE_MONTHLY_THIRD_WEEK = 3
        @Exclude
        const val RECURRING_VALUE_MONTHLY_FOURTH_WEEK = 4
        @Exclude
        const val RECURRING_VALUE_MONTHLY_LAST_WEEK = 5

        @Exclude
        @JvmField
        val CREATOR: Parcelable.Creator<Appointment> = object : Parcelable.Creator<Appointment> {
            override fun createFromParcel(`in`: Parcel): Appointment {
                return Appointment(`in`)
            }

            override fun newArray(size: Int): Array<Appointment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
