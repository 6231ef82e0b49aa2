/*
 * Drives a screen that creates or edits one appointment, sitting between an Android view and a
 * NewAppointmentModel. onRecurrenceChanged is the entry point. It fixes the action mode and builds
 * a working appointment from the passed appointment or template, then calls initialize, which
 * creates the model and pushes preferences and values to the view. View callbacks mostly write one
 * field into the working appointment and re-render through updateView. Saving runs
 * validateAndSave, then confirmSmsThenSave, then saveAppointment or commitAppointment. The model
 * reports back through onSuccess and onError.
 */
package net.selvovex.appointmentsplanner.appointments.presenter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.selvovex.appointmentsplanner.appointments.NewAppointmentMVP;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.model.NewAppointmentModel;
import net.selvovex.appointmentsplanner.batterymanager.BatteryManager;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.AppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.HistorySMSDBHelper;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;
import net.selvovex.appointmentsplanner.dialogs.RecurringSettingsDialog;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.ExtensionsKt;
import net.selvovex.appointmentsplanner.utils.PermissionsUtil;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Implements both MVP directions: the view calls the ViewToPresenterOps methods, and the model
 * calls back through ModelToPresenterOps (onSuccess, onError). One instance serves one screen.
 */
public class NewAppointmentPresenter
        implements NewAppointmentMVP.ViewToPresenterOps,
        NewAppointmentMVP.ModelToPresenterOps {

    /**
     * Source of strings, the content resolver, activity starts, permission requests and dialogs.
     */
    private final Activity activity;
    /**
     * Static, so it is shared by every presenter instance. Its only use is the small random offset
     * added to the start time of new appointments in saveAppointment.
     */
    private final static Random random = new Random();

    /**
     * Stays null until initialize runs, so any path that reaches the model must come after
     * onRecurrenceChanged.
     */
    private NewAppointmentModel model;
    private NewAppointmentMVP.ViewOps view;

    /**
     * The appointment as passed in, or a default one. Edit-mode permission and recurring checks
     * read it, and updateAppointment receives it as the base to replace.
     */
    private Appointment originalAppointment;
    /**
     * Working appointment that every setter callback mutates and every save path stores;
     * buildAppointment hands out this same reference.
     */
    private Appointment appointment;
    /**
     * 1 means editing an existing appointment; 0 and 2 are both handled as new in saveAppointment
     * and commitAppointment. It is forced to 0 when no appointment is passed.
     */
    private int actionMode;

    /**
     * 0 until onDeleteClicked, onPause or onPriorityClicked set it to 1, 2 or 3 before validating.
     * In edit mode on a recurring appointment, validateAndSave stops while it is 0.
     * getRecurrenceType reports it.
     */
    private int editScope = 0;

    //Set while a second call within the delay counts as confirmed
    private boolean exitArmed = false;



    /**
     * Only stores the collaborators; model, appointment and actionMode are filled in later by
     * onRecurrenceChanged.
     */
    public NewAppointmentPresenter(Activity activity, NewAppointmentMVP.ViewOps view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * Re-renders the labels derived from the working appointment. With initialize true it also
     * pushes the editable fields (title, number, address, notes, description, color, duration).
     * Callbacks fired while the user types pass false so their text is not overwritten; callbacks
     * whose change came from outside the form pass true.
     */
    private void updateView(boolean initialize) {
        // An unset or non-positive notification lead time shows the plain resource string. A
        // positive one, for example 900000 ms, is formatted by formatDuration and inserted into
        // the format string.
        if(appointment.getNotificationBefore() == null || appointment.getNotificationBefore() <= 0){
            view.showSubjectError(activity.getString(2131952113));
        }else{
            view.showSubjectError(activity.getString(2131951707,
                    formatDuration(appointment.getNotificationBefore())));
        }
        // For the first SMS reminder the view also gets a preview: the template filled with this
        // appointment's fields, or null when the lead time is unset or below 1.
        if(appointment.getSMSReminderBefore() == null || appointment.getSMSReminderBefore() < 1){
            view.showContact(activity.getString(2131952113), null);
        }else{
            view.showContact(activity.getString(2131951707,
                    formatDuration(appointment.getSMSReminderBefore())),
                    Utils.fillAppointmentTemplate(appointment.getSMSReminderBeforeTextPattern(),
                    appointment));
        }
        // Same rule as the first reminder, applied to the second lead time and second template.
        if(appointment.getSMSReminderBefore2() == null || appointment.getSMSReminderBefore2() < 1){
            view.showPlace(activity.getString(2131952113), null);
        }else{
            view.showPlace(activity.getString(2131951707,
                    formatDuration(appointment.getSMSReminderBefore2())),
                    Utils.fillAppointmentTemplate(appointment.getSMSReminderBeforeTextPattern2(),
                    appointment));
        }

        // The start time is rendered twice, once by Utils.formatDate and once by Utils.formatHour.
        view.showNotes(Utils.formatDate(appointment.getStartTime()));
        view.showHolidayName(Utils.formatHour(appointment.getStartTime()));
        view.showPrice(appointment.getPriceStringConfidentialAware());
        view.showCategory(ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), activity));
        // A blank confirmation template gives null; otherwise the template is resolved against the
        // appointment and inserted into the format string.
        view.showSubject(Utils.isBlank(appointment.getSMSConfirmTextPattern()) ?
                null : String.format(activity.getString(2131952400),
                resolveTemplate(appointment.getSMSConfirmTextPattern())));

        //Recurring settings
        syncRecurringToView();

        // Editable fields are pushed only on initialization or after an external change, so text
        // being typed is left alone.
        if(initialize) {
            view.setName(appointment.getTitle());
            view.showDate(appointment.getNumber());
            view.setTitleText(appointment.getAddress());
            view.setDiscount(appointment.getNotes());
            view.showEmail(appointment.getDescription());

            view.showColor(appointment.getColor());

            //Duration as hours and minutes
            Pair<Long, Long> dhm = Utils.splitToHoursMinutes(ExtensionsKt.orZero(appointment.getDuration()));
            // orZero turns a null duration into 0 before the split; the two parts of the pair
            // reach the view as ints.
            view.showRecurringSummary(dhm.first.intValue(), dhm.second.intValue());
        }
    }



    /**
     * Maps preference flags to view visibility and enabled states. Both initialize and onStart run
     * it, so preference changes made elsewhere take effect when the screen returns.
     */
    private void applyPreferenceToggles(){
        view.updateTimeLabels();
        // Only edit mode shows this warning; both branches pass the same resource string.
        if(actionMode == 1){
            if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                view.showWarning(activity.getString(2131952313));
            } else {
                view.showWarning(activity.getString(2131952313));
            }
        }
        view.setColorVisible(ApplicationPreferences.getInstance().isShowNotesField());

        view.setNotifyChecked(ApplicationPreferences.getInstance().isShowAddress());
        view.setAlarmEnabled(ApplicationPreferences.getInstance().isAllowTwoReminders());

        view.setRecurringChecked(ApplicationPreferences.getInstance().isShowNotificationField());

        view.setDeleteVisible(ApplicationPreferences.getInstance().isShowStatusField());
        view.setEditable(ApplicationPreferences.getInstance().isShowSmsField());

        view.setReminderEnabled(ApplicationPreferences.getInstance().isShowConfirmSmsField());

        view.setAllDayChecked(ApplicationPreferences.getInstance().isShowDurationField());
        view.setColorEnabled(ApplicationPreferences.getInstance().isShowColorField());
        // Enabled only when both the duration and color fields are shown; the next call enables
        // when either one is.
        view.setAllDayEnabled(ApplicationPreferences.getInstance().isShowDurationField() &&
                ApplicationPreferences.getInstance().isShowColorField());
        view.setRepeatEnabled(ApplicationPreferences.getInstance().isShowDurationField() ||
                ApplicationPreferences.getInstance().isShowColorField());
        view.setPrivateChecked(ApplicationPreferences.getInstance().isShowPriceField());

        // The same both/either pairing, applied to the notification and price fields.
        view.setAttendeesChecked(ApplicationPreferences.getInstance().isShowNotificationField() &&
                ApplicationPreferences.getInstance().isShowPriceField());
        view.setShareEnabled(ApplicationPreferences.getInstance().isShowNotificationField() ||
                ApplicationPreferences.getInstance().isShowPriceField());

        view.setRepeatChecked(ApplicationPreferences.getInstance().isShowRecurringField());
    }

    /**
     * Any mode except 0 applies the current group's confidentiality flags, each calling its own
     * view method. New appointments in mode 0 skip all five checks.
     */
    private void applyGroupPermissions(){
        if(actionMode != 0){
            // The current group is read once and reused for all five field checks.
            MyGroupItem myGroupItem = ApplicationPreferences.getInstance().getCurrentGroup();
            if(ApplicationPreferences.getInstance().isTitleConfidential(myGroupItem))
                view.lockName();
            if(ApplicationPreferences.getInstance().isNumberConfidential(myGroupItem))
                view.clearForm();
            if(ApplicationPreferences.getInstance().isDescriptionConfidential(myGroupItem))
                view.showEmpty();
            if(ApplicationPreferences.getInstance().isAddressConfidential(myGroupItem))
                view.showProgress();
            if(ApplicationPreferences.getInstance().isPriceConfidential(myGroupItem))
                view.showDatePicker();
        }
    }

    /**
     * Replays the appointment's recurrence fields through onRecurrenceSet with nulls replaced by
     * 0. This writes those values back into the appointment and refreshes the recurrence label.
     * The null guard covers calls made before a working appointment exists.
     */
    private void syncRecurringToView(){
        if(appointment == null)
            return;
        onRecurrenceSet(
                appointment.hasRecurring(),
                appointment.getRecurringType() == null ? 0 : appointment.getRecurringType(),
                appointment.getRecurringInterval() == null ? 0 : appointment.getRecurringInterval(),
                appointment.getRecurringStartTime() == null ? 0 : appointment.getRecurringStartTime(),
                appointment.getRecurringEndTime() == null ? 0 : appointment.getRecurringEndTime(),
                appointment.getRecurringOccurrences() == null ? 0 : appointment.getRecurringOccurrences(),
                appointment.getRecurringValue() == null ? 0 : appointment.getRecurringValue()
        );
    }



    /** Performs validation and saves appointment */
    private void validateAndSave() {
        //Is able to save?
        if(actionMode == 1){
            // The permission check uses the original appointment, not the edited copy, so changes
            // in the form cannot affect it.
            if(!ApplicationPreferences.getInstance().canEditAppointment(originalAppointment)){
                view.showTitleError(activity.getString(2131952135));
                return;
            }
            // With scope 0 the recurring edit goes to view.showEditedAppointment and stops. Saving
            // only goes further on a later call after editScope has become 1, 2 or 3.
            if(originalAppointment.isRecurring() && editScope == 0){
                view.showEditedAppointment(appointment);
                return;
            }
        }else{
            // In new mode a refused add only calls view.hideProgress and returns, with no error
            // string.
            if(!ApplicationPreferences.getInstance().canAddAppointments()){
                view.hideProgress();
                return;
            }
        }

        //Is title valid?
        if(Utils.isBlank(appointment.getTitle())){
            // The title is the one required field; a blank title stops the save with an error.
            view.showTitleError(activity.getString(2131952107));
            return;
        }

        //Is holiday day selected?
        if(ApplicationPreferences.getInstance().hasHolidayAt(appointment.getStartTime())){
            // The checks run in a fixed order and the first failure stops the save with one
            // message. A past appointment that falls on a holiday reports only the holiday.
            view.showSelectedHoliday(ApplicationPreferences.getInstance().getHolidayAt(appointment.getStartTime()));
            return;
        }
        //Is group holiday selected?
        if(ApplicationPreferences.getInstance().hasHolidayForGroup(appointment.getStartTime())){
            view.showHoliday(ApplicationPreferences.getInstance().getHolidayForGroup(appointment.getStartTime()));
            return;
        }
        //Is ok hours?
        if(!ApplicationPreferences.getInstance().hasWorkScheduled(appointment.getStartTime())){
            // A start time on a day with no work scheduled stops the save before the work-hours
            // check runs.
            view.showLoading();
            return;
        }
        // A start time outside work hours stops the save.
        if(!ApplicationPreferences.getInstance().isWithinWorkHours(appointment.getStartTime())){
            view.showDeleteConfirm();
            return;
        }
        //Is in the past?
        if(appointment.getStartTime() < System.currentTimeMillis()){
            // Any start time earlier than the current clock stops the save, even by one
            // millisecond.
            view.showSaved();
            return;
        }

        // Reached only when every check above has passed.
        confirmSmsThenSave();
    }

    /** Check if SMS reminder should be displayed to user before saving appointment */
    private void confirmSmsThenSave() {
        // With a confirmation template the method calls view.dismissDialog and stores nothing
        // here; saveAppointment is also reachable directly through onColorClicked. Without a
        // template it saves at once.
        boolean hasSmsTemplate = !Utils.isBlank(appointment.getSMSConfirmTextPattern());
        if (hasSmsTemplate) {
            view.dismissDialog();
        } else {
            saveAppointment();
        }
    }

    /** Saves an appointment and looking if it is overlapping any other */
    private void saveAppointment() {
        // Runs first, so a color that has no label yet gets one before the appointment is stored.
        ensureColorLabel(appointment.getColor());

        boolean isNew = actionMode == 0 || actionMode == 2;
        // nextInt(50) adds 0 to 49 ms, so 10:00:00.000 can become 10:00:00.049. Each run on a new
        // appointment adds again, because the working appointment itself is changed.
        if(isNew){
            //Offset the start time by a few random milliseconds
            appointment.setStartTime(appointment.getStartTime() + random.nextInt(50));
            // A reported conflict goes through commitAppointment, which first moves the
            // appointment to a free slot. Otherwise the view is finished and the appointment goes
            // to model.deleteAppointment.
            if(model.hasConflict(appointment)){
                commitAppointment();
            }else {
                view.finishView();
                model.deleteAppointment(appointment);
            }
        }else if(actionMode == 1){
            // In edit mode conflicts are checked only when the start time differs from the
            // original. An unchanged time updates directly.
            if(originalAppointment.getStartTime() != appointment.getStartTime() && model.hasConflict(appointment)){
                commitAppointment();
            }else {
                view.finishView();
                model.updateAppointment(originalAppointment, appointment);
            }
        }
    }

    /**
     * Passed as a Runnable by onRepeatClicked through runWithBatteryCheck.
     */
    private void updateNotificationView() {
        view.showEndTime(appointment.getNotificationBefore());
    }

    /**
     * Passed as a Runnable by onCopyClicked through runWithBatteryCheck.
     */
    private void updateSmsReminder1View() {
        view.showScheduled(appointment, appointment.getSMSReminderBeforeTextPattern(),
                appointment.getSMSReminderBefore());
    }

    /**
     * Passed as a Runnable by onStop through runWithBatteryCheck.
     */
    private void updateSmsReminder2View() {
        view.showSecondReminder(appointment, appointment.getSMSReminderBeforeTextPattern2(),
                appointment.getSMSReminderBefore2());
    }

    /**
     * Uses BillingUtils.hasActiveSubscription, while onResume and initialize use isPremium. A
     * subscriber gets a premium-session analytics event and view.showTimeDialog. For others, the
     * inform flag is cleared only when the subscribed-check preference is set and the group is not
     * the default one.
     */
    private void checkBillingState() {
        boolean premium = BillingUtils.hasActiveSubscription();
        if (premium) {
            logAnalytics();
            view.showTimeDialog();
        }else{
            if(ApplicationPreferences.getInstance().isSubscribedCheck() && !ApplicationPreferences.getInstance().isDefaultGroup()){
                ApplicationPreferences.getInstance().clearShouldInformUserDatabase();
            }
        }
    }


    /**
     * Order matters. onResume runs before the model exists and touches only the view. The model is
     * created before the reminder-clearing calls below, which can reach it.
     */
    private void initialize() {
        onResume();
        model = new NewAppointmentModel(activity, this);

        applyPreferenceToggles();
        checkBillingState();
        // Runs after the toggles and billing state, so the first render sees both.
        updateView(true);

        // The group picker appears only when more than one group exists.
        if (ApplicationPreferences.getInstance().getGroups().size() > 1) {
            view.showNetworkError();
            view.showGroups(ApplicationPreferences.getInstance().getGroups(),
                    ApplicationPreferences.getInstance().getCurrentGroup());
        }
        if(actionMode == 1){
            view.setEditTitle();
        }
        // view.showSaving runs when the preference call returns true.
        if(ApplicationPreferences.getInstance().consumeCustomizeTutorial()){
            view.showSaving();
        }
        // Free users are notified on an exact count of 10, so 9 or 11 appointments trigger
        // nothing.
        if (!BillingUtils.isPremium()) {
            int appointmentsCount = NewAppointmentsManager.Companion.getOrCreateInstance().countAppointments();
            if(appointmentsCount == 10) {
                view.showHalfLimitReached(appointmentsCount);
                AnalyticsManager.INSTANCE.logTenAppointmentsReached();
            }
        }

        // Each hidden field is reset: the first and second SMS reminders get a null template and
        // zero lead time, the confirmation template becomes null, and the notification lead time
        // becomes 0. Every call also re-renders with updateView(false).
        if (!ApplicationPreferences.getInstance().isShowSmsField())
            onNameChanged(null, 0);
        if (!ApplicationPreferences.getInstance().isAllowTwoReminders())
            onStartDateSet(null, 0);
        if (!ApplicationPreferences.getInstance().isShowConfirmSmsField())
            onTitleSet(null);
        if (!ApplicationPreferences.getInstance().isShowNotificationField())
            onEndTimeSet(0);

        // Runs last, so the confirmation locks apply after all values are on screen.
        applyGroupPermissions();
    }

    @Override
    public void onDateClicked() {
        // The date of a recurring appointment cannot be changed while it is being edited; the same
        // rule guards the start time.
        if(actionMode == 1 && originalAppointment.isRecurring()){
            view.showError(activity.getString(2131951893));
            return;
        }
        view.showDateDialog(appointment.getStartTime());
    }

    @Override
    public int getRecurrenceType() {
        // Returns the edit scope chosen by the user, not the appointment's recurring type.
        return editScope;
    }

    @Override
    public void onPause() {
        // Scope 2 is set before validating, so on a recurring edit this path gets past the scope
        // check.
        editScope = 2;
        validateAndSave();
    }

    @Override
    public void onStart() {
        // Repeats initialize's clearing of hidden fields; the order differs, but each call touches
        // its own field.
        if (!ApplicationPreferences.getInstance().isShowSmsField())
            onNameChanged(null, 0);
        if (!ApplicationPreferences.getInstance().isAllowTwoReminders())
            onStartDateSet(null, 0);
        if (!ApplicationPreferences.getInstance().isShowNotificationField())
            onEndTimeSet(0);
        if (!ApplicationPreferences.getInstance().isShowConfirmSmsField())
            onTitleSet(null);

        applyPreferenceToggles();
        onHomeClicked();
    }

    @Override
    public void onResume() {
        // Chooses between two view dialogs by premium state. Both branches then run onHomeClicked.
        boolean premium = BillingUtils.isPremium();
        if(premium) {
            view.showTimeDialog();
        }else{
            view.showDiscardDialog();
        }

        onHomeClicked();
    }

    @Override
    public void onStop() {
        // Updates the second reminder view through the battery gate, so the update may wait for a
        // click.
        final Runnable function = NewAppointmentPresenter.this::updateSmsReminder2View;
        runWithBatteryCheck(function);
    }

    @Override
    public void onHomeClicked() {
        // With the isWhatsAppReminder preference on and no country code stored, the view shows the
        // tutorial; otherwise it shows the submitted state.
        if(ApplicationPreferences.getInstance().isWhatsAppReminder()
                && !ApplicationPreferences.getInstance().hasCountryCode()){
            view.showTutorial();
        }else {
            view.showSubmitted();
        }
    }

    @Override
    public boolean isFormValid() {
        // Needs two calls to return true. The first shows a toast, arms, and returns false. A
        // second call within 1500 ms returns true, so calls at 0 s and 1.2 s succeed, while calls
        // at 0 s and 2 s both return false. The no-argument Handler binds to the calling thread's
        // Looper, so this must run on a Looper thread such as the UI thread.
        if(exitArmed){
            return true;
        }
        view.showToast(activity.getString(2131952454));
        exitArmed = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitArmed = false;
            }
        }, 1500);
        return false;
    }

    /** Whether an existing appointment is being edited */
    public boolean isEditMode() {
        // onRecurrenceSet uses it to enable the group control only while editing.
        return actionMode == 1;
    }

    @Override
    public void onRecurrenceChanged(Appointment appt, Appointment template, int mode) {
        // A null appointment replaces the passed mode with 0 and starts from the default
        // appointment.
        actionMode = mode;

        this.originalAppointment = appt;
        if(originalAppointment == null) {
            this.originalAppointment = Appointment.createDefaultAppointment();
            actionMode = 0;
        }

        // A template is used as the working appointment itself. Otherwise the working value comes
        // from originalAppointment.duplicate(), and originalAppointment stays the reference for
        // edit checks.
        if(template == null){
            appointment = originalAppointment.duplicate();
        }else{
            appointment = template;
        }

        // Outside edit mode the color label's duration and price override the appointment's; edits
        // keep their own values.
        applyColorLabel(appointment.getColor(), actionMode != 1);

        //Initialize view elements and presenter objects
        initialize();
    }

    /**
     * Fills any message template with the current working appointment, so the result reflects
     * unsaved edits.
     */
    public String resolveTemplate(String messageTemplate) {
        return Utils.fillAppointmentTemplate(messageTemplate, appointment);
    }

    @Override
    public void onGroupSelected(MyGroupItem myGroupItem) {
        // The selected group is stored first; the refresh notification follows.
        ApplicationPreferences.getInstance().selectGroup(myGroupItem, null);
        AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed();
    }

    @Override
    public void onTitleSet(String title) {
        // The value stored is the confirmation SMS template, which the subject label renders after
        // resolving it.
        appointment.setSMSConfirmTextPattern(title);
        updateView(false);
    }

    /** Triggered by contact picker on {@link Activity#onActivityResult(int, int, Intent)} */
    @Override
    public void onPersonSelected(String title, String number) {
        // Passes true so the new title and number are pushed into the editable fields.
        appointment.setTitle(title);
        appointment.setNumber(number);
        updateView(true);
    }

    @Override
    public void onReminderTimeSet(long milliseconds) {
        // Stores the value as the duration and re-initializes, so the hours-and-minutes summary is
        // refreshed.
        appointment.setDuration(milliseconds);
        updateView(true);
    }

    @Override
    public void onAmountChanged(double price, String currencyCode) {
        // False is enough because the price label is rendered on every update.
        appointment.setPrice(price);
        appointment.setCurrency(currencyCode);
        updateView(false);
    }

    /**
     * Checks that contact has a phone number or the user is notified. If a contact has more
     * than one phone number, the user is prompted to pick one from a list of numbers.
     * @see Activity#onActivityResult(int, int, Intent)
     *
     * @param data Result data containing the contact
     */
    @Override
    public void onActivityResult(Intent data) {
        // Reads the picked contact. Rows without a phone number raise a toast and are skipped.
        // Numbers of the accepted types are collected without duplicates. One number selects the
        // contact directly, several go to view.showOptions, and none does nothing. Any Throwable,
        // including one from a null intent or cursor, is logged and ends the whole lookup.
        try {
            Uri uri = data.getData();
            Cursor cursor = activity.getContentResolver().query( uri, null, null, null, null);
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 for a missing column, so getString then throws and the
                // catch below logs it.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // The HAS_PHONE_NUMBER column holds "1" when a number exists; anything else,
                // including null, skips the contact.
                if(!"1".equals(hasPhone)) {
                    view.showToast(activity.getString(2131951809));
                    continue;
                }
                String mobileNumber;
                List<String> phoneList = new ArrayList<>();
                // The contact id is bound through the ? placeholder instead of being joined into
                // the selection text.
                Cursor phones = activity.getContentResolver().query(Phone.CONTENT_URI,
                        null, Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                while (phones.moveToNext()) {
                    int phoneType = phones.getInt(phones.getColumnIndex(Phone.TYPE));
                    // Only these six phone types are kept; other types, such as fax, are skipped.
                    if ( phoneType == Phone.TYPE_MOBILE || phoneType == Phone.TYPE_WORK_MOBILE
                            || phoneType == Phone.TYPE_HOME || phoneType == Phone.TYPE_MAIN
                            || phoneType == Phone.TYPE_OTHER || phoneType == Phone.TYPE_WORK) {
                        mobileNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                        if(mobileNumber != null) {
                            // Only spaces are removed, so "12 34 " becomes "1234" but dashes and
                            // brackets stay. Duplicates are compared after this cleanup.
                            mobileNumber = mobileNumber.trim().replace(" ", "");
                            if(!phoneList.contains(mobileNumber)) {
                                phoneList.add(mobileNumber);
                            }
                        }
                    }
                }
                phones.close();
                if(phoneList.size() == 1) {//A unique number was chosen for this contact
                    onPersonSelected(name, phoneList.get(0));
                } else if (phoneList.size() > 1) {//Multiple numbers for a contact, need to ask user
                    // Copies the list into an array for the view's option picker.
                    String[] allPhoneNumbers = new String[phoneList.size()];
                    for(int i = 0; i < phoneList.size(); i++)
                        allPhoneNumbers[i] = phoneList.get(i);
                    view.showOptions(name, allPhoneNumbers);
                }
            }
            cursor.close();
        } catch (Throwable t) {
            RLogger.logExceptionWithMessage(t, "Exception getting Contact from Agenda");
        }
    }

    @Override
    public void onItemSelected(String number, int which) {
        // Re-enables the last-appointment save and finishes the view before the asynchronous
        // template update starts. The callback shows a non-blank error, or otherwise saves the
        // last appointment. Exceptions thrown synchronously show the resource string plus the
        // exception message.
        try {
            model.setLastAppointmentSaveDisabled(false);
            view.finishView();
            NewAppointmentsManager.Companion.getOrCreateInstance().setReminderPattern(number, which, new AppointmentsManager.OnCompletation() {
                @Override
                public void onComplete(String errorMessage) {
                    view.clearErrors();
                    if (!Utils.isBlank(errorMessage)) {
                        view.showError(errorMessage);
                        return;
                    }
                    model.saveLastAppointment(appointment);
                }
            });
        } catch (Exception e) {
            view.clearErrors();
            view.showError(activity.getString(2131951888) +
                    "\n" + e.getMessage());
            RLogger.logExceptionWithMessage(e, "Error updating future appointments SMS template");
        }
    }

    @Override
    public void onError(String message) {
        // Model-reported failure: earlier errors are cleared, then the message is shown.
        view.clearErrors();
        view.showError(message);
    }

    @Override
    public void onSuccess() {
        // When the privacy policy is not accepted, auto backup is on and the user is signed in,
        // the network error is shown and the screen stays open. Otherwise the confirmation message
        // is sent and the view finishes.
        view.clearErrors();
        boolean networkAcceptedPrivatePolicy = ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy();
        if (!networkAcceptedPrivatePolicy && ApplicationPreferences.getInstance().isAutoBackup()
                && RFirebaseAuth.Companion.getInstance().isSignedIn()) {
            view.showNetworkError();
            return;
        }
        onSaveClicked();
        view.finish();
    }



    //On Button Click Listeners (Non scrolling)

    @Override
    public void onAttendeesClicked() {
        // Runs the full validation chain with the current edit scope.
        validateAndSave();
    }
    @Override
    public void onEmailClicked() {
        // Builds the person from the form's name and notes fields.
        view.showPerson(new PersonsDBHelper.Person(view.getName(), view.getNotes()));
    }
    @Override
    public void onPhotoClicked() {
        // Request code 1133 is used for both the contact picker and the permission request, so
        // both results come back with the same code.
        try {
            boolean hasPermission = PermissionsUtil.hasPermission(activity, Manifest.permission.READ_CONTACTS);
            if(hasPermission){
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                activity.startActivityForResult(intent, 1133);
            }else{
                PermissionsUtil.requestPermissions(activity,new String[]{Manifest.permission.READ_CONTACTS},
                        1133);
            }
        } catch (Throwable throwable) {
            view.showToast("Something went wrong. Maybe you don't have any contact");
        }
    }
    @Override
    public void onStartTimeClicked() {
        if(actionMode == 1 && originalAppointment.isRecurring()) {
            view.showError(activity.getString(2131951893));
            return;
        }
        view.showStartTime(appointment.getStartTime());
    }
    @Override
    public void onReminderClicked() {
        // Opens the duration picker with the current value, which may be null.
        view.showDuration(appointment.getDuration());
    }
    @Override
    public void onCategoryClicked() {
        // The color picker is prepared in preferences before the view opens its settings screen.
        ApplicationPreferences.getInstance().prepareColorPicker();
        view.showCreateSettings();
    }
    @Override
    public void onPrivacyClicked() {
        // Recurrence settings can only be opened for appointments that are not being edited.
        boolean editMode = actionMode == 1;
        if (editMode)
            view.showError(activity.getString(2131951894));
        else
            view.showRecurringSettings(appointment);
    }
    @Override
    public void onRepeatClicked() {
        // Updates the notification view through the battery gate.
        final Runnable function = NewAppointmentPresenter.this::updateNotificationView;
        runWithBatteryCheck(function);
    }

    @Override
    public void onNotesClicked() {
        // Copies form text into the appointment; the number comes from view.getNotes and the title
        // from view.getName. False keeps the typed text from being pushed back.
        appointment.setNumber(view.getNotes());
        appointment.setAddress(view.getTitleText());
        appointment.setDescription(view.getDescription());
        appointment.setNotes(view.getDiscount());
        appointment.setTitle(view.getName());
        updateView(false);
    }


    //On Button Click Listeners (ActionBar)
    @Override
    public void onSaveClicked() {
        // A message is sent only when the number and the resolved confirmation text are both
        // non-blank. The isWhatsAppReminder preference chooses between a messaging-app send, which
        // is also logged to analytics, and an SMS intent.
        boolean validNumber = !Utils.isBlank(appointment.getNumber());
        boolean validText = !Utils.isBlank(appointment.getSMSConfirmText());
        if(validNumber && validText){
            boolean whatsAppReminder = ApplicationPreferences.getInstance().isWhatsAppReminder();
            if (whatsAppReminder) {
                Utils.sendWhatsAppMessage(activity,
                        appointment.getNumber(),
                        appointment.getSMSConfirmText());
                AnalyticsManager.INSTANCE.logWhatsAppSentFromConfirmation();
            } else {
                Utils.sendSmsIntent(activity,
                        appointment.getNumber(),
                        appointment.getSMSConfirmText());
            }
        }
    }
    @Override
    public void onCopyClicked() {
        // Updates the first reminder view through the battery gate.
        final Runnable function = NewAppointmentPresenter.this::updateSmsReminder1View;
        runWithBatteryCheck(function);
    }
    @Override
    public void onPasteClicked() {
        //Load first SMS pattern from history, if pattern not selected on display dialog
        String first = appointment.getSMSConfirmTextPattern();
        // A blank template falls back to the first history entry. A null or empty history leaves
        // it blank.
        if(Utils.isBlank(first)){
            //Sets first sms history entry if appointment settings is blank
            HistorySMSDBHelper historySMSDBHelper = HistorySMSDBHelper.getInstance();
            List<String> historySmsEntries = historySMSDBHelper.getEntries();
            if(historySmsEntries != null && historySmsEntries.size() > 0)
                first = historySmsEntries.get(0);
        }
        // Both the original and the working appointment go to the view along with the chosen text.
        view.showTimeBefore(originalAppointment, appointment, first);
    }
    @Override
    public void onDone() {
        // Price and currency may be unset here.
        view.showAmount(appointment.getPrice(), appointment.getCurrency());
    }
    @Override
    public void onMenuClicked() {
        //Falls back to the default color when the appointment has none
        String color = Appointment.DEFAULT_COLOR;
        // A null or empty color falls back to Appointment.DEFAULT_COLOR.
        if(appointment.getColor() != null && !appointment.getColor().isEmpty())
            color = appointment.getColor();
        view.showServicePicker(color);
    }
    @Override
    public void onAlarmClicked() {
        // Passes the working appointment, including unsaved edits.
        view.showDeleteTarget(appointment);
    }
    @Override
    public void onRefresh() {
        // Both reminder lead times must be unset or zero or less, and the confirmation template
        // blank, to save without the dialog.
        boolean doesNotHaveTwoReminders =
                (appointment.getSMSReminderBefore() == null || appointment.getSMSReminderBefore() <= 0) &&
                (appointment.getSMSReminderBefore2() == null || appointment.getSMSReminderBefore2() <= 0);
        // Lead times of 0 and null with a blank template save directly. A first lead time of
        // 3600000 takes the dialog path instead.
        if(doesNotHaveTwoReminders && Utils.isBlank(appointment.getSMSConfirmTextPattern())){
            validateAndSave();
        }else{
            //Prompt for confirmation unless the user turned it off
            if(ApplicationPreferences.getInstance().isShowSmsReminderDialog()) {
                // The dialog uses a custom layout holding a title, a summary and an opt-out
                // checkbox.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Inflate the dialog layout
                View checkboxLayout = LayoutInflater.from(activity).inflate(2131558506, null);
                builder.setView(checkboxLayout);

                // Add action buttons
                final AppCompatCheckBox input = (AppCompatCheckBox) checkboxLayout.findViewById(2131362082);
                // The opt-out checkbox shows only after onConfirmDialogClick has set the "anymore"
                // preference.
                if (ApplicationPreferences.getInstance().isShowSmsReminderDialogAnymore())
                    input.setVisibility(View.VISIBLE);
                else
                    input.setVisibility(View.GONE);
                // The dialog has only a positive button; dismissing it any other way saves
                // nothing.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onConfirmDialogClick(input, dialog, id);
                    }
                });

                TextView title = (TextView) checkboxLayout.findViewById(2131362343);
                title.setText(activity.getString(2131952392));
                TextView summary = (TextView) checkboxLayout.findViewById(2131362481);
                summary.setText(activity.getString(2131952391));

                Dialog alertDialog = builder.create();
                // The no-title feature must be requested before show, which adds the dialog
                // content.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().setBackgroundDrawableResource(2131230884);
                alertDialog.show();
            } else {
                validateAndSave();
            }
            // Logged on both the dialog and direct paths, before any user answer.
            Utils.sendSmsAnalyticsEvent();
        }
    }

    @Override
    public void onConflictClicked() {
        // Passes the original appointment, not the working copy, to the model.
        view.finishView();
        model.updateAppointmentOnly(originalAppointment);
    }

    @Override
    public void onShareClicked() {
        // The status picker opens on the current status index, the same value onTabSelected
        // stores.
        view.showStatusPicker(appointment.getStatus());
    }

    @Override
    public void onDeleteClicked() {
        // Scope 1 lets a recurring edit pass the scope check in validateAndSave.
        editScope = 1;
        validateAndSave();
    }
    @Override
    public void onPriorityClicked() {
        // Scope 3 lets a recurring edit pass the scope check in validateAndSave.
        editScope = 3;
        validateAndSave();
    }
    @Override
    public void onUrlClicked() {
        // Runs the template check again. While a confirmation template is set, this calls
        // dismissDialog again instead of saving.
        confirmSmsThenSave();
    }
    @Override
    public void onCancelClicked() {
        // Reuses the same settings screen that onCategoryClicked opens.
        view.showCreateSettings();
    }
    @Override
    public void onTabSelected(int tabIndex) {
        // The tab index is stored as the status; getStatusText turns it into a label.
        appointment.setStatus(tabIndex);
        updateView(false);
    }
    @Override
    public Appointment buildAppointment() {
        // Returns the live working appointment, so changes by the caller affect what is saved.
        return appointment;
    }
    @Override
    public void disableLastAppointmentSave() {
        // The model needs to exist; only onItemSelected turns the flag back off.
        model.setLastAppointmentSaveDisabled(true);
    }
    @Override
    public void onDetailsClicked() {
        // Only asks the view to show its permission dialog; contacts access is not checked here.
        view.showContactsPermissionDialog();
    }
    @Override
    public void onStartTimeSet(long startTime) {
        // On a recurring appointment the recurrence start follows the new time and the recurring
        // value resets to 0. The recurrence is then replayed to refresh its label.
        appointment.setStartTime(startTime);
        if (appointment.hasRecurring()) {
            appointment.setRecurringStartTime(startTime);
            appointment.setRecurringValue(0);
            syncRecurringToView();
        }
        updateView(false);
    }
    @Override
    public void onColorSelected(String color) {
        // Passes true, so a label's duration and price replace the appointment's even in edit
        // mode. updateView(true) then shows the new duration.
        appointment.setColor(color);
        view.showColor(color);
        applyColorLabel(color, true);
        updateView(true);
    }
    private void onConfirmDialogClick(AppCompatCheckBox input, DialogInterface dialog, int id) {
        // A checked box stops the dialog for good. An unchecked confirmation sets the "anymore"
        // flag, so the checkbox appears next time. Either way the save goes ahead.
        if (input.isChecked()) {
            ApplicationPreferences.getInstance().setShouldShowSmsReminderDialog(false);
        } else {
            ApplicationPreferences.getInstance().setShouldShowSmsReminderDialogAnymore(true);
        }
        validateAndSave();
    }

    @Override
    public void onNameChanged(String name, long smsBefore) {
        // The old template is captured before being overwritten. A non-blank, changed template
        // with pending appointments asks whether to apply it to them, tagged as reminder 1.
        String oldTemplate = appointment.getSMSReminderBeforeTextPattern();
        appointment.setSMSReminderBefore(smsBefore);
        appointment.setSMSReminderBeforeTextPattern(name);
        updateView(false);

        if (!Utils.isBlank(name) && !name.equals(oldTemplate) && model.hasPendingAppointments()) {
            view.showConfirmDialog(name, 1);
        }
    }
    @Override
    public void onStartDateSet(String name, long smsBefore) {
        // Same flow for the second reminder, tagged 2.
        String oldTemplate = appointment.getSMSReminderBeforeTextPattern2();
        appointment.setSMSReminderBefore2(smsBefore);
        appointment.setSMSReminderBeforeTextPattern2(name);
        updateView(false);

        if (!Utils.isBlank(name) && !name.equals(oldTemplate) && model.hasPendingAppointments()) {
            view.showConfirmDialog(name, 2);
        }
    }
    @Override
    public void onEndTimeSet(long dateMillis) {
        // Stores the notification lead time; 0 makes updateView show it as unset.
        appointment.setNotificationBefore(dateMillis);
        updateView(false);
    }

    /** Moves the appointment to a free slot, then stores it and finishes the view */
    public void commitAppointment() {
        // The free slot is found before storing. Edits then update over the original, while modes
        // 0 and 2 hand the moved appointment to deleteAppointment.
        model.advanceToFreeSlot(appointment);
        view.finishView();
        if (actionMode == 1) {
            model.updateAppointment(originalAppointment, appointment);
        } else if (actionMode == 0 ||
                actionMode == 2) {
            model.deleteAppointment(appointment);
        }
    }

    /**
     * Runs the function now or defers it to a view click. When the battery dialog is needed, a
     * cancel click re-checks auto-start. When only auto-start is needed, a save click runs it.
     * Otherwise it runs at once.
     */
    private void runWithBatteryCheck(final Runnable function) {
        if (BatteryManager.shouldShowBatteryDialog()) {
            view.setCancelClickListener(view1 -> runAfterBatteryCheck(function, view1));
        } else if (BatteryManager.checkAutoStartPermission()) {
            view.setSaveClickListener(view1 -> runOnClick(function, view1));
        } else {
            function.run();
        }
    }

    /**
     * Adapts the Runnable to a click listener; the clicked View is ignored.
     */
    private static void runOnClick(Runnable function, View view) {
        function.run();
    }

    /**
     * Second stage after the battery dialog. If auto-start is still needed, another save click is
     * awaited; otherwise the function runs now.
     */
    private void runAfterBatteryCheck(final Runnable function, View view) {
        if (BatteryManager.checkAutoStartPermission()) {
            this.view.setSaveClickListener(view1 -> runDirect(function, view1));
        } else {
            function.run();
        }
    }

    /**
     * Same adapter as runOnClick, used for the listener installed after the battery dialog.
     */
    private static void runDirect(Runnable function, View view) {
        function.run();
    }

    private void logAnalytics() {
        // Called only for active subscribers from checkBillingState.
        AnalyticsManager.INSTANCE.logPremiumSession();
    }

    /**
     * Delegates with the activity as context, so the text follows the app's resources.
     */
    public String formatDuration(long duration) {
        return Utils.formatDurationMillis(activity, duration);
    }

    @Override
    public void onRecurrenceSet(boolean enabled, int frequency,
                                int interval, long startTime, long endTime, int count, int pattern) {
        // All seven recurrence fields are written before the label is built, because
        // describeRecurrence reads them from the appointment.
        appointment.setRecurring(enabled);
        appointment.setRecurringType(frequency);
        appointment.setRecurringInterval(interval);
        appointment.setRecurringStartTime(startTime);
        appointment.setRecurringEndTime(endTime);
        appointment.setRecurringOccurrences(count);
        appointment.setRecurringValue(pattern);

        if(enabled){
            String label = RecurringSettingsDialog.describeRecurrence(activity, appointment);
            view.showRecurrenceLabel(label);
            // The group control is enabled only for recurring appointments in edit mode.
            view.setGroupEnabled(isEditMode());
        }else{
            view.showRecurrenceLabel("");
            view.setGroupEnabled(false);
        }
    }

    @Override
    public void onColorClicked() {
        // Goes straight to storing, skipping validation and the SMS template check.
        saveAppointment();
    }

    /** Creates and syncs a color label for a color that has none yet */
    private void ensureColorLabel(final String appointmentColor) {
        // Acts only for a non-empty color with no label yet. The default group stores the label
        // locally, queues it and backs up to the cloud; other groups stamp the user email and post
        // it. The callbacks ignore their result, and any Throwable is printed so the save
        // continues.
        try {
            if (appointmentColor != null && !appointmentColor.isEmpty()) {
                ColorLabelCloudItem colorLabel =  ApplicationPreferences.getInstance()
                        .getColorLabel(appointmentColor);
                if (colorLabel == null) {
                    ColorLabelCloudItem newItem =
                            new ColorLabelCloudItem(appointmentColor);
                    if (ApplicationPreferences.getInstance().isDefaultGroup()) {
                        ApplicationPreferences.getInstance()
                                .getColorLabelsForGroup()
                                .put(appointmentColor, newItem);
                    /*Save color label*/
                        ApplicationPreferences.getInstance().saveLocalColorLabels(
                                ApplicationPreferences.getInstance().getLocalColorLabels());
                    /*Push color labels to the cloud*/
                        ApplicationPreferences.getInstance().addColorToUpload(appointmentColor);
                        RCloudFirebase.Companion.getInstance().backupColorLabels(aBoolean -> {
                            return null;
                        });
                    } else {
                        newItem.setLastUpdatedBy(ApplicationPreferences.getInstance().getUserEmail());
                        RCloudFirebase.Companion.getInstance().postColorLabel(newItem, aBoolean -> null);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /** Shows the color's label and optionally applies its duration and price */
    private void applyColorLabel(final String appointmentColor, boolean forceUpdate) {
        // A missing label clears the status text. With forceUpdate, a label duration of 0 or more
        // replaces the appointment's, and so does a price of 0 or more together with its currency.
        // Null or negative values leave the appointment unchanged. Throwables are printed and
        // ignored.
        try {
            ColorLabelCloudItem colorLabel =  ApplicationPreferences.getInstance()
                    .getColorLabel(appointmentColor);
            if (colorLabel == null) {
                //No label for this color
                view.showStatus(null);
            } else {
                view.showStatus(colorLabel.getLabel());
                if(forceUpdate) {
                    if (colorLabel.getDuration() != null && colorLabel.getDuration() >= 0) {
                        appointment.setDuration(colorLabel.getDuration());
                    }
                    if (colorLabel.getPrice() != null && colorLabel.getPrice() >= 0) {
                        appointment.setPrice(colorLabel.getPrice());
                        appointment.setCurrency(colorLabel.getPriceCurrency());
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
