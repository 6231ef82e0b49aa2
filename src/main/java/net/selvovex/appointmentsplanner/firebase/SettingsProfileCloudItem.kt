/*
 * Holds one user's settings profile as a plain mutable object that Firestore maps to and from a
 * document by property name. Every settings property is nullable and defaults to null, so a
 * document that lacks a field leaves that property null instead of failing, and the class keeps
 * the no-argument constructor that mapping needs. Firestore fills lastUpdateTimestamp with the
 * server's time on write when it is null. equals and hashCode check the same settings fields in
 * the same order but leave out platform and lastUpdateTimestamp, so two profiles that differ only
 * in those count as equal.
 */
package net.selvovex.appointmentsplanner.firebase

import androidx.annotation.Keep
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Code shrinking must not rename or strip this class or its properties, because Firestore matches
 * document fields to property names by reflection.
 */
@Keep
class SettingsProfileCloudItem {
    /**
     * No settings field is range-checked or validated here, so limits such as the schedule hours
     * are not enforced by this class, and readers must handle null for any field missing from the
     * stored document.
     */
    var language: String? = null
    var is24Format: Boolean? = null
    var isFirstMonth: Boolean? = null
    var appDifferenceFormat: Int? = null
    var scheduleHourFrom: Int? = null
    var scheduleHourTo: Int? = null
    var autoBackup: Boolean? = null
    var autoBackupOnlyWifi: Boolean? = null
    var showAddress: Boolean? = null
    var showNotes: Boolean? = null
    var showPrice: Boolean? = null
    var showStatus: Boolean? = null
    var showNotificationField: Boolean? = null
    var showSmsField: Boolean? = null
    var showSmsConfirmationField: Boolean? = null
    var showDurationField: Boolean? = null
    var showColorField: Boolean? = null
    var showRecurringField: Boolean? = null
    var allowTwoReminders: Boolean? = null
    var isMustAddAllReminders: Boolean? = null
    var showOnlyYourHolidays: Boolean? = null
    var startWeekWithSunday: Boolean? = null
    var isOldStyle: Boolean? = null
    var isTimeSlotChosen: Boolean? = null
    var dailySize: Int? = null
    var myHolidayColor: String? = null
    var othersHolidayColor: String? = null
    var notWorkingDayColor: String? = null
    var appointmentsCountColor: String? = null
    var showAllClients: Boolean? = null
    var timeZoneId: String? = null
    var timeZoneDisplayName: String? = null
    var timeZoneRawOffset: Int? = null
    var timeZoneDstSavings: Int? = null
    var versionName: String? = null
    var versionCode: Int? = null
    var reminderMethod: String? = null
    var countryCode: String? = null
    var preferredWhatsAppPackage: String? = null
    /**
     * This is the only non-null field. It starts as "android" and is written with the document,
     * yet equals and hashCode ignore it.
     */
    var platform: String = "android"
    /**
     * If this is null when the object is written, Firestore stores the server's time. A value set
     * here is written as it is. Comparisons never look at it.
     */
    @ServerTimestamp
    var lastUpdateTimestamp: Date? = null

    @Exclude
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes are compared, so null or an instance of a subclass is never equal to
        // this one.
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail, because the class check above has already passed.
        other as SettingsProfileCloudItem

        // Kotlin's != is null-safe here: two nulls match, but a null against a value does not.
        // This order mirrors hashCode. A field added to one method must be added to the other, so
        // that equal items still give equal hashes.
        if (language != other.language) return false
        if (is24Format != other.is24Format) return false
        if (isFirstMonth != other.isFirstMonth) return false
        if (appDifferenceFormat != other.appDifferenceFormat) return false
        if (scheduleHourFrom != other.scheduleHourFrom) return false
        if (scheduleHourTo != other.scheduleHourTo) return false
        if (autoBackup != other.autoBackup) return false
        if (autoBackupOnlyWifi != other.autoBackupOnlyWifi) return false
        if (showAddress != other.showAddress) return false
        if (showNotes != other.showNotes) return false
        if (showPrice != other.showPrice) return false
        if (showStatus != other.showStatus) return false
        if (showNotificationField != other.showNotificationField) return false
        if (showSmsField != other.showSmsField) return false
        if (showSmsConfirmationField != other.showSmsConfirmationField) return false
        if (showDurationField != other.showDurationField) return false
        if (showColorField != other.showColorField) return false
        if (showRecurringField != other.showRecurringField) return false
        if (allowTwoReminders != other.allowTwoReminders) return false
        if (isMustAddAllReminders != other.isMustAddAllReminders) return false
        if (showOnlyYourHolidays != other.showOnlyYourHolidays) return false
        if (startWeekWithSunday != other.startWeekWithSunday) return false
        if (isOldStyle != other.isOldStyle) return false
        if (isTimeSlotChosen != other.isTimeSlotChosen) return false
        if (dailySize != other.dailySize) return false
        if (myHolidayColor != other.myHolidayColor) return false
        if (othersHolidayColor != other.othersHolidayColor) return false
        if (notWorkingDayColor != other.notWorkingDayColor) return false
        if (appointmentsCountColor != other.appointmentsCountColor) return false
        if (showAllClients != other.showAllClients) return false
        if (timeZoneId != other.timeZoneId) return false
        if (timeZoneDisplayName != other.timeZoneDisplayName) return false
        if (timeZoneRawOffset != other.timeZoneRawOffset) return false
        if (timeZoneDstSavings != other.timeZoneDstSavings) return false
        if (versionName != other.versionName) return false
        if (versionCode != other.versionCode) return false
        if (reminderMethod != other.reminderMethod) return false
        if (countryCode != other.countryCode) return false
        if (preferredWhatsAppPackage != other.preferredWhatsAppPackage) return false

        // This is reached only when all 39 compared fields match.
        return true
    }

    @Exclude
    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next field's hash. A null adds
        // 0, a Boolean adds 1231 for true and 1237 for false. For example, with language null,
        // is24Format true and isFirstMonth false, the value is 0 here, 31*0+1231=1231 after the
        // next line, and 31*1231+1237=39398 after the one after that.
        var result = language?.hashCode() ?: 0
        result = 31 * result + (is24Format?.hashCode() ?: 0)
        result = 31 * result + (isFirstMonth?.hashCode() ?: 0)
        // An Int is added directly, since its hash is its own value.
        result = 31 * result + (appDifferenceFormat ?: 0)
        result = 31 * result + (scheduleHourFrom ?: 0)
        result = 31 * result + (scheduleHourTo ?: 0)
        result = 31 * result + (autoBackup?.hashCode() ?: 0)
        result = 31 * result + (autoBackupOnlyWifi?.hashCode() ?: 0)
        result = 31 * result + (showAddress?.hashCode() ?: 0)
        result = 31 * result + (showNotes?.hashCode() ?: 0)
        result = 31 * result + (showPrice?.hashCode() ?: 0)
        result = 31 * result + (showStatus?.hashCode() ?: 0)
        result = 31 * result + (showNotificationField?.hashCode() ?: 0)
        result = 31 * result + (showSmsField?.hashCode() ?: 0)
        result = 31 * result + (showSmsConfirmationField?.hashCode() ?: 0)
        result = 31 * result + (showDurationField?.hashCode() ?: 0)
        result = 31 * result + (showColorField?.hashCode() ?: 0)
        result = 31 * result + (showRecurringField?.hashCode() ?: 0)
        result = 31 * result + (allowTwoReminders?.hashCode() ?: 0)
        result = 31 * result + (isMustAddAllReminders?.hashCode() ?: 0)
        result = 31 * result + (showOnlyYourHolidays?.hashCode() ?: 0)
        result = 31 * result + (startWeekWithSunday?.hashCode() ?: 0)
        result = 31 * result + (isOldStyle?.hashCode() ?: 0)
        result = 31 * result + (isTimeSlotChosen?.hashCode() ?: 0)
        result = 31 * result + (dailySize ?: 0)
        result = 31 * result + (myHolidayColor?.hashCode() ?: 0)
        result = 31 * result + (othersHolidayColor?.hashCode() ?: 0)
        result = 31 * result + (notWorkingDayColor?.hashCode() ?: 0)
        result = 31 * result + (appointmentsCountColor?.hashCode() ?: 0)
        result = 31 * result + (showAllClients?.hashCode() ?: 0)
        result = 31 * result + (timeZoneId?.hashCode() ?: 0)
        result = 31 * result + (timeZoneDisplayName?.hashCode() ?: 0)
        result = 31 * result + (timeZoneRawOffset ?: 0)
        result = 31 * result + (timeZoneDstSavings ?: 0)
        result = 31 * result + (versionName?.hashCode() ?: 0)
        result = 31 * result + (versionCode ?: 0)
        result = 31 * result + (reminderMethod?.hashCode() ?: 0)
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (preferredWhatsAppPackage?.hashCode() ?: 0)
        // Int arithmetic wraps on overflow, which is harmless for a hash. A profile whose settings
        // are all null hashes to 0.
        return result
    }
}
