/*
 * Declares the contracts that split the new-appointment screen into model, view and presenter
 * parts, as nested interfaces with no shared state. ModelToPresenterOps is the channel that
 * NewAppointmentModel uses to report each save outcome and to read the chosen recurrence type.
 * ViewToPresenterOps collects the screen's event handlers. ViewOps lists the display setters and
 * the form accessors that a presenter can call on the screen.
 */
package net.selvovex.appointmentsplanner.appointments;

import android.content.Intent;
import android.view.View;

import java.util.List;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;

public interface NewAppointmentMVP {
    /**
     * Declares no methods, so NewAppointmentModel's operations are reachable only through the
     * concrete class type, not through this interface.
     */
    interface ModelOps {

    }

    /**
     * Implemented by the object passed to the NewAppointmentModel constructor; each model
     * completion callback calls exactly one of onSuccess or onError.
     */
    interface ModelToPresenterOps {

        /**
         * Receives the manager's error text unchanged whenever Utils.isBlank rejects it; none of
         * the success side effects, such as the last-appointment write or analytics, run in that
         * case.
         */
        void onError(String error);

        /**
         * Called only after a blank error, and after the model has logged analytics and, in
         * branches that do so, written the last appointment.
         */
        void onSuccess();

        /**
         * Queried by the model only in updateAppointment's series-replacement branch and passed
         * straight to replaceRecurringAppointments; no range is checked on the value there.
         */
        int getRecurrenceType();
    }

    /**
     * Every handler returns void except isFormValid and buildAppointment, so any other outcome has
     * to be pushed to the screen rather than returned.
     */
    interface ViewToPresenterOps {

        void onAmountChanged(double progress, String text);

        void onActivityResult(Intent data);

        boolean isFormValid();

        void onResume();

        void onAttendeesClicked();

        void onPasteClicked();

        void onEndTimeSet(long updatedDateTime);

        void onSaveClicked();

        void onPrivacyClicked();

        /**
         * Delivers the whole recurrence setup, including startTime, in one call rather than as
         * separate field updates.
         */
        void onRecurrenceSet(boolean enabled, int recurrenceType, int recurrenceInterval, long recurrenceEnd, long startTime, int checkedDays, int recurrenceCount);

        void onCancelClicked();

        void onUrlClicked();

        void onReminderTimeSet(long updatedDateTime);

        /**
         * One of only two handlers that return a value; it yields the Appointment type that the
         * model's save and update methods take.
         */
        Appointment buildAppointment();

        void onShareClicked();

        void onAlarmClicked();

        void onStop();

        void onPriorityClicked();

        void onStart();

        void onTabSelected(int position);

        void onNameChanged(String s, long time);

        void onCopyClicked();

        void onStartDateSet(String startDateField, long updatedDateTime);

        void onPause();

        void onDateClicked();

        void onGroupSelected(MyGroupItem item);

        void onRefresh();

        void onDeleteClicked();

        void onRepeatClicked();

        void onStartTimeSet(long updatedDateTime);

        void onEmailClicked();

        void onTitleSet(String text);

        void onHomeClicked();

        void onPhotoClicked();

        void onColorClicked();

        void onReminderClicked();

        void onMenuClicked();

        void onCategoryClicked();

        /**
         * Takes an edited copy and the appointment being edited, plus a recurrence type, which
         * matches the old/new pair and recurrence type that the model passes to
         * replaceRecurringAppointments.
         */
        void onRecurrenceChanged(Appointment edited, Appointment toEdit, int recurrenceType);

        void onNotesClicked();

        void onPersonSelected(String idx, String name);

        void onStartTimeClicked();

        void onItemSelected(String idx, int position);

        void onDone();

        void onConflictClicked();

        /**
         * No flag is kept here; in the model, setLastAppointmentSaveDisabled(true) makes every
         * later saveLastAppointment call skip its write.
         */
        void disableLastAppointmentSave();

        void onDetailsClicked();

        void onColorSelected(String color);
    }

    /**
     * Only the getters getTitleText, getName, getDescription, getNotes and getDiscount, plus
     * shouldConfirmExit, return values; all other members are void setters or display calls.
     */
    interface ViewOps {

        void showTitleError(String message);

        void showCategory(String title);

        void setRepeatEnabled(boolean isEnabled);

        void showStatus(String text);

        void setAllDayChecked(boolean isChecked);

        void clearForm();

        void finishView();

        String getTitleText();

        void showDatePicker();

        void showEndTime(long endTime);

        void clearErrors();

        void showStartTime(long startTime);

        void dismissDialog();

        void setReminderEnabled(boolean isEnabled);

        void setAlarmEnabled(boolean isEnabled);

        void setGroupEnabled(boolean isEnabled);

        void showPlace(String place, String address);
        void setNotifyChecked(boolean isChecked);

        void setDeleteVisible(boolean isVisible);

        void setEditable(boolean disabled);

        void setRecurringChecked(boolean isChecked);

        void showProgress();

        void showSelectedHoliday(HolidayItem item);

        void showNotes(String notes);

        void showDeleteConfirm();

        void setShareEnabled(boolean isEnabled);

        void setRepeatChecked(boolean isChecked);

        void setAllDayEnabled(boolean isEnabled);

        void hideProgress();

        void showSaving();

        void showEmpty();

        void showPerson(PersonsDBHelper.Person entity);

        void showSaved();

        void showAmount(double amount, String total);

        void showEditedAppointment(Appointment appointment);

        void showDeleteTarget(Appointment appointment);

        void showWarning(String warning);

        void showLoading();

        void showSubmitted();

        /**
         * Takes a boxed Long, so a caller may pass null, unlike showStartTime and showEndTime,
         * which take a primitive long.
         */
        void showDuration(Long timeInMillis);

        void showDate(String date);

        void setPrivateChecked(boolean isChecked);

        void showDiscardDialog();

        void showHoliday(HolidayItem item);

        void showSubjectError(String message);

        /**
         * Hands the save listener to the view, so the action behind save is supplied from outside
         * the view.
         */
        void setSaveClickListener(View.OnClickListener l);

        void showSubject(String title);

        void showEmail(String address);

        void showNetworkError();

        void showHolidayName(String name);

        /**
         * Like setSaveClickListener, the cancel action is supplied from outside the view.
         */
        void setCancelClickListener(View.OnClickListener l);

        void showGroups(List<MyGroupItem> groups, MyGroupItem selectedGroup);

        void showToast(String message);

        String getName();

        void setColorEnabled(boolean isEnabled);

        String getDescription();

        void showRecurrenceLabel(String recurrenceText);

        void showContact(final String name, final String phone);

        String getNotes();

        void showTimeDialog();

        void setAttendeesChecked(boolean isChecked);

        void showScheduled(Appointment appointment, String label, long defaultTimestamp);

        void showStatusPicker(int current);

        String getDiscount();

        boolean shouldConfirmExit();

        void setColorVisible(boolean isVisible);

        void showError(String error);

        void showPrice(String price);

        void showRecurringSettings(Appointment appointment);

        void showRecurringSummary(int hours, int minutes);

        void showServicePicker(String service);

        void showContactsPermissionDialog();

        void updateTimeLabels();

        /**
         * Varargs: when it is called with no options after key, the options parameter is an empty
         * array, not null.
         */
        void showOptions(String key, String... options);

        void showCreateSettings();

        void showTutorial();

        void showHalfLimitReached(int count);

        void lockName();

        void showSecondReminder(Appointment appointment, String label, long defaultTimestamp);

        void setTitleText(String text);

        void showDateDialog(long timestamp);

        void showColor(String color);

        void setDiscount(String discount);

        void restartApp();

        void setName(String name);

        void setEditTitle();

        /**
         * Shows the confirmation-message editor for the edited appointment, with the stored
         * appointment as the related one.
         */
        void showTimeBefore(Appointment appointment, Appointment otherAppointment, String label);

        void showConfirmDialog(String value, int position);

        void finish();
    }
}
