/*
 * Sends app usage events to two back ends: Firebase Analytics and a Google Analytics tracker. Most
 * public methods pass a category and action to logEventAsync, which runs logEvent on an IO
 * coroutine. logEvent builds shared parameters (a days-since-install bucket, the premium flag and
 * the platform), logs the action as a Firebase event name with that bundle, and then sends the
 * same category and action as a tracker hit tagged with the bucket. Calls share the lazily created
 * Firebase and tracker instances and an install time cached in memory after its first read.
 * Several methods also keep one-time flags or a counter in preferences.
 */
package net.selvovex.appointmentsplanner.firebase

import android.os.Bundle
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import java.util.concurrent.TimeUnit

/**
 * As a singleton, its fields are shared by every caller and coroutine; only getDaysSinceInstall is
 * synchronized, while the lazy getters for Firebase and the tracker are not.
 */
object AnalyticsManager {

    /**
     * Stays null until the first getFirebaseAnalytics call and is then reused for the life of the
     * process.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Built on first use from the R.xml.global_tracker configuration and reused afterwards.
     */
    private var tracker: Tracker? = null
    /**
     * Holds the install time in milliseconds after the first read, so preferences are read only
     * once per process.
     */
    private var installTime: Long? = null


    /**
     * Category and action become the hit's fields, and the day bucket travels as a custom
     * "days_from_install" field. If getTracker yields null, the event is dropped silently.
     */
    private fun trackEvent(category: String, action: String, daysFromInstall: String) {
        val tracker = getTracker() ?: return

        tracker.send(
            HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .set("days_from_install", daysFromInstall)
                .build()
        )
    }

    /**
     * Builds a fresh Bundle for each event and returns the bucket with it, so the Firebase
     * parameter and the tracker hit carry the same value. The premium flag is read when this runs
     * inside the coroutine, not when the caller asked to log.
     */
    private fun buildParams(): Pair<String, Bundle> {
        val daysFromInstall = getDaysSinceInstall()
        val bundle = Bundle()
        bundle.putString("days_from_install", daysFromInstall)
    bundle.putBoolean("is_premium_user", BillingUtils.isPremium())
    bundle.putString("platform", "android")
        return daysFromInstall to bundle
    }

    /**
     * A positive end time wins over occurrences, so with both set the result is "date". Zero or
     * negative values count as absent, so recurringEndTime = 0 with recurringOccurrences = 5 gives
     * "occurrences".
     */
    private fun getRecurringEndType(appointment: Appointment): String {
        return when {
            appointment.recurringEndTime?.takeIf { it > 0 } != null -> "date"
            appointment.recurringOccurrences?.takeIf { it > 0 } != null -> "occurrences"
            else -> "none"
        }
    }

    // Days since the first recorded launch, grouped into coarse buckets once past ten days
    @Synchronized
    private fun getDaysSinceInstall() : String {
        // A stored value of 0 means none was saved yet, because 0 is the getLong default. The
        // current time is then saved, so the first logging call of a fresh install sets the start
        // point. Synchronization stops two coroutines from saving different times.
        if (installTime == null) {
            installTime = ApplicationPreferences.getInstance().getLong("install_time", 0)
            if (installTime == 0L) {
                installTime = System.currentTimeMillis()
                ApplicationPreferences.getInstance().putLong("install_time", installTime!!)
            }
        }
        // convert truncates, so 47 hours counts as 1 day. Traced buckets: 9 days gives "9", 15
        // gives "10_20", 49 gives "20_50" and 50 gives ">50". If the device clock is behind the
        // stored time, the difference is negative and lands in the first branch as a string such
        // as "-2".
        val daysFromInstall = TimeUnit.DAYS.convert(System.currentTimeMillis() - installTime!!, TimeUnit.MILLISECONDS).toInt()
        return when {
            daysFromInstall < 10 -> "$daysFromInstall"
            daysFromInstall < 20 -> "10_20"
            daysFromInstall < 50 -> "20_50"
            else -> ">50"
        }
    }

    /**
     * Fetches the Firebase.analytics instance on first call and caches it in the field.
     */
    private fun getFirebaseAnalytics(): FirebaseAnalytics? {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = Firebase.analytics
        }

        return firebaseAnalytics
    }

    /**
     * Uses the application context, so the tracker does not hold any screen. It is created on
     * whichever thread first logs an event.
     */
    private fun getTracker(): Tracker? {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(MainApplication.applicationContext)
                .newTracker(R.xml.global_tracker)
        }
        return tracker
    }

    fun logOnboardingClosed() {
        logEventAsync("OnBoarding", "onboarding_closed")
    }

    fun logOnboardingOpen() {
        logEventAsync("OnBoarding", "onboarding_open")
    }

    /**
     * Sends three independent async events, so their order of arrival is not fixed. The day bucket
     * on the third line is computed on the caller's thread before launching, and on a first run
     * that can write to preferences there.
     */
    fun logPurchased(screen: String, sku: String) {
        logEventAsync( "Billing", "purchased_$sku")
        logEventAsync("Billing", "purchased_from_$screen")
        logEventAsync("Billing", "purchased_day_${getDaysSinceInstall()}")
    }

    fun logReminderSmsSentFromNotification() {
        logEventAsync("Reminders", "reminders_sms_sent_from_notification")
    }

    fun logReminderSmsSentFromReminders() {
        logEventAsync("Reminders", "reminders_sms_sent_from_reminders")
    }

    fun logRemindersOpen() {
        logEventAsync("Reminders", "reminders_open")
    }

    /**
     * Increments the stored export counter before logging, and the action gets the extension as a
     * suffix, for example "exported_reports_pdf". The try/catch covers only the launch itself;
     * anything thrown later inside the coroutine falls outside it.
     */
    fun logReportsExported(extension: String) {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val prefs = ApplicationPreferences.getInstance()
                    val reportsCount = prefs.getLong("exported_reports", 0)
                    prefs.putLong("exported_reports", reportsCount + 1)
                    logEvent("Reports", "exported_reports_$extension")
                }
            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * On the first open, the day-tagged event is sent before "reports_open"; on later opens only
     * "reports_open" is sent.
     */
    fun logReportsOpen() {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    // This reads and clears the "first_reports_open" flag, so the day-tagged event
                    // is sent only on the first open.
                    if (ApplicationPreferences.getInstance().getBoolean("first_reports_open", true)){
                        ApplicationPreferences.getInstance().putBoolean("first_reports_open", false)
                        logEvent("Reports", "first_reports_open_day_${getDaysSinceInstall()}")
                    }
                    logEvent("Reports", "reports_open")
                }
            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Maps the flag to an action suffix, so true gives "startup_enabled".
     */
    fun logThreeDayViewStartup(enabled: Boolean) {
        logEventAsync( "ThreeDayView", "startup_${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Same mapping as logThreeDayViewStartup, with a "toggle_pressed_" prefix.
     */
    fun logThreeDayViewToggle(enabled: Boolean) {
        logEventAsync( "ThreeDayView", "toggle_pressed_${if (enabled) "enabled" else "disabled"}")
    }

    fun logThreeDayViewUsed() {
        logEventAsync("ThreeDayView", "three_day_view_used")
    }

    fun logWhatsAppInvalidPhone() {
        logEventAsync("Reminders", "whatsapp_invalid_phone")
    }

    fun logWhatsAppMissingCountryCode() {
        logEventAsync("Reminders", "whatsapp_missing_country_code")
    }

    fun logWhatsAppNotInstalled() {
        logEventAsync("Reminders", "whatsapp_not_installed")
    }

    fun logWhatsAppSendError() {
        logEventAsync("Reminders", "whatsapp_send_error")
    }

    fun logWhatsAppSentFromConfirmation() {
        logEventAsync("Reminders", "whatsapp_sent_from_confirmation")
    }

    fun logWhatsAppSentFromNotification() {
        logEventAsync("Reminders", "whatsapp_sent_from_notification")
    }

    fun logWhatsAppSentFromReminders() {
        logEventAsync("Reminders", "whatsapp_sent_from_reminders")
    }

    fun logWorkScheduleChanged() {
        logEventAsync("WorkSchedule", "work_schedule_changed")
    }

    /**
     * Returns before launching when the appointment has no recurrence, so nothing is sent in that
     * case.
     */
    fun logAppointmentRecurringSettings(appointment: Appointment) {
        if (!appointment.hasRecurring()) {
            return
        }

        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val (daysFromInstall, bundle) = buildParams()
                    // A null recurring type is reported as "unknown" rather than leaving the key
                    // out.
                    bundle.putString("recurring_type", appointment.recurringType?.toString() ?: "unknown")
                    // Interval and value are added only when positive, so a missing key means
                    // null, zero or negative.
                    appointment.recurringInterval?.takeIf { it.toInt() > 0 }?.let { interval ->
                        bundle.putInt("recurring_interval", interval.toInt())
                    }
                    appointment.recurringValue?.takeIf { it.toInt() > 0 }?.let { value ->
                        bundle.putInt("recurring_value", value.toInt())
                    }

                    val endType = getRecurringEndType(appointment)
                    bundle.putString("end_type", endType)
                    bundle.putBoolean("has_end_date", endType == "date")

                    // The occurrence count is attached only when occurrences decided the end type,
                    // because a positive end date hides the count.
                    if (endType == "occurrences") {
                        appointment.recurringOccurrences?.takeIf { it.toInt() > 0 }?.let { occurrences ->
                            bundle.putInt("occurrences_count", occurrences.toInt())
                        }
                    }

                    // Sends a fixed Firebase event name together with a tracker hit under
                    // "NewAppointment", bypassing logEvent but reusing buildParams.
                    getFirebaseAnalytics()?.logEvent(
                        "appointment_recurring_settings",
                        bundle
                    )
                    trackEvent("NewAppointment", "appointment_recurring_settings", daysFromInstall)
                }
            }
        } catch (e: Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Reports only whether each field is filled in, never its contents.
     */
    fun logAppointmentSavedFields(appointment: Appointment, isEdit: Boolean) {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val (daysFromInstall, bundle) = buildParams()
                    bundle.putBoolean("is_edit", isEdit)
                    bundle.putBoolean("has_description", !appointment.description.isNullOrBlank())
                    bundle.putBoolean("has_notes", !appointment.notes.isNullOrBlank())
                    bundle.putBoolean("has_price", appointment.price != null)
                    bundle.putBoolean("has_address", !appointment.address.isNullOrBlank())
                    // A null reminder offset is treated as 0, and only values above 0 count as
                    // set; the two SMS reminder flags below follow the same rule.
                    bundle.putBoolean("has_notification", (appointment.notificationBefore?.toLong() ?: 0) > 0)
                    bundle.putBoolean("has_sms_confirmation", !appointment.sMSConfirmTextPattern.isNullOrBlank())
                    bundle.putBoolean("has_sms_reminder", (appointment.sMSReminderBefore?.toLong() ?: 0) > 0)
                    bundle.putBoolean("has_sms_second_reminder", (appointment.sMSReminderBefore2?.toLong() ?: 0) > 0)
                    // Status counts only when it is neither null nor STATUS_NO_STATUS.
                    bundle.putBoolean("has_status", appointment.status != null && appointment.status != Appointment.STATUS_NO_STATUS)
                    bundle.putBoolean("has_client_number", !appointment.number.isNullOrBlank())
                    // The service counts as custom only when the color is non-blank and differs
                    // from DEFAULT_COLOR.
                    bundle.putBoolean("has_custom_service", !appointment.color.isNullOrBlank() && appointment.color != Appointment.DEFAULT_COLOR)

                    getFirebaseAnalytics()?.logEvent(
                        "appointment_saved_fields",
                        bundle
                    )
                    trackEvent("NewAppointment", "appointment_saved_fields", daysFromInstall)
                }
            }
        } catch (e: Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Groups the count into three actions: 1 gives "copied_one_appointment", 0 or 2 to 99 give
     * "less_than_100", and 100 or more give "more_than_100".
     */
    fun logAppointmentsCopied(count: Int) {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    if (count == 1) {
                        logEvent("Reports", "copied_one_appointment")
                    } else if (count < 100) {
                        logEvent("Reports", "copied_less_than_100_appointments")
                    } else {
                        logEvent("Reports", "copied_more_than_100_appointments")
                    }
                }
            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    fun logSmsBannerDismissed(permanent: Boolean) {
        logEventAsync("SmsBanner", if (permanent) "dismiss_permanent" else "dismiss_temp")
    }

    fun logSmsBannerSendNow() {
        logEventAsync("SmsBanner", "send_now")
    }

    fun logSmsBannerViewDetails() {
        logEventAsync("SmsBanner", "view_details")
    }

    fun logClientsOpen() {
        logEventAsync("Clients", "clients_open")
    }

    /**
     * Runs synchronously on the caller's thread. On a first run, getDaysSinceInstall may touch
     * preferences here. The Firebase event is named by the action, while the category reaches only
     * the tracker. The catch keeps analytics failures away from callers and passes them to
     * RLogger.
     */
    fun logEvent(category: String, action: String) {
        try {
            val (daysFromInstall, bundle) = buildParams()
            getFirebaseAnalytics()?.logEvent(action, bundle)
            AnalyticsManager.trackEvent(category, action, daysFromInstall)
        } catch (e: Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Fire-and-forget on GlobalScope. Successive calls have no fixed order and are not cancelled
     * with any screen.
     */
    fun logEventAsync(category: String, action: String) {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    AnalyticsManager.logEvent(category, action)
                }
            }
        } catch (e: Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Uses the same first-time pattern as logReportsOpen with its own "first_groups_created" flag.
     * The day-tagged event is sent once, before "groups_created".
     */
    fun logGroupsCreated() {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    if (ApplicationPreferences.getInstance().getBoolean("first_groups_created", true)){
                        ApplicationPreferences.getInstance().putBoolean("first_groups_created", false)
                        logEvent("Groups", "first_groups_created_day_${getDaysSinceInstall()}")
                    }
                    logEvent("Groups", "groups_created")
                }

            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Uses the first-time pattern with the "first_groups_joined" flag.
     */
    fun logGroupsJoined() {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    if (ApplicationPreferences.getInstance().getBoolean("first_groups_joined", true)){
                        ApplicationPreferences.getInstance().putBoolean("first_groups_joined", false)
                        logEvent("Groups", "first_groups_joined_day_${getDaysSinceInstall()}")
                    }
                    logEvent("Groups", "groups_joined")
                }
            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * Uses the first-time pattern with the "first_groups_open" flag.
     */
    fun logGroupsOpen() {
        try {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    if (ApplicationPreferences.getInstance().getBoolean("first_groups_open", true)){
                        ApplicationPreferences.getInstance().putBoolean("first_groups_open", false)
                        logEvent("Groups", "first_groups_open_day_${getDaysSinceInstall()}")
                    }
                    logEvent("Groups", "groups_open")
                }
            }
        } catch (e : Throwable) {
            RLogger.logException(e)
        }
    }

    /**
     * The day bucket is computed on the caller's thread when building the second action, before
     * either coroutine starts.
     */
    fun logBlockedUserNewAppointment() {
        logEventAsync( "NewAppointment", "blocked_user_new_appoint")
        logEventAsync( "NewAppointment", "blocked_user_new_appoint_day_${getDaysSinceInstall()}")
    }

    fun logBlockedUserMaxAppointmentPremium() {
        logEventAsync( "NewAppointment", "blocked_user_max_appoint_premium")
    }

    /**
     * Sends the same pair of plain and day-tagged actions as logBlockedUserNewAppointment, with a
     * "half_blocked" prefix.
     */
    fun logHalfBlockedUserNewAppointment() {
        logEventAsync( "NewAppointment", "half_blocked_user_new_appoint")
        logEventAsync( "NewAppointment", "half_blocked_user_new_appoint_day_${getDaysSinceInstall()}")
    }

    fun logHolidayAdded() {
        logEventAsync("Holiday", "holiday_added")
    }

    fun logCountryCodeAvailable() {
        logEventAsync("Reminders", "whatsapp_country_code_available")
    }

    /**
     * Appends the extension to the action, so "pdf" gives "export_started_pdf".
     */
    fun logPdfExportStarted(extension: String) {
        logEventAsync("Clients", "export_started_$extension")
    }

    fun logTenAppointmentsReached() {
        logEventAsync("NewAppointment", "ten_appointments_reached")
    }

    fun logPremiumSession() {
        logEventAsync("Billing", "premium_session")
    }
}
