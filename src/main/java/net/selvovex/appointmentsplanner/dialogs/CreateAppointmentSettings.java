/*
 * Reads eleven visibility flags from the preferences into one array and hands that array to a
 * multi-choice dialog, whose item listener changes it in place. OK passes the whole array to save,
 * which writes each entry back by its index. The labels, the checked states and the setters in
 * save share one index order, so a field added to one must go at the same position in all three.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;

/**
 * Lets the user choose which fields the new-appointment form shows. The choices are stored in the
 * preferences on OK, and then onChanged runs; cancel stores nothing.
 */
public class CreateAppointmentSettings {

    /**
     * onChanged may be null; the preferences are then still written on OK.
     */
    public static void showSettingsDialog(Activity activity, Runnable onChanged) {
        final ApplicationPreferences preferences = ApplicationPreferences.getInstance();
        // The order of labels and checked states must match the order of the setters in save.
        String[] labels = {
                activity.getString(R.string.notes),
                activity.getString(R.string.address),
                activity.getString(R.string.reminder),
                activity.getString(R.string.sms_reminder),
                activity.getString(R.string.note_reminder_before_pattern_2),
                activity.getString(R.string.note_confirm_pattern),
                activity.getString(R.string.column_status),
                activity.getString(R.string.duration),
                activity.getString(R.string.service),
                activity.getString(R.string.price),
                activity.getString(R.string.repeat_label_alt)};
        // The dialog shows these as its starting ticks, and both lambdas below read and write this
        // same array.
        final boolean[] checked = {
                preferences.isShowNotesField(),
                preferences.isShowAddress(),
                preferences.isShowNotificationField(),
                preferences.isShowSmsField(),
                preferences.isAllowTwoReminders(),
                preferences.isShowConfirmSmsField(),
                preferences.isShowStatusField(),
                preferences.isShowDurationField(),
                preferences.isShowColorField(),
                preferences.isShowPriceField(),
                preferences.isShowRecurringField()};

        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.title_category_customization)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Every flag is rewritten, not only the changed ones; unticking only Address
                    // writes false at index 1 and writes the other ten back with the values read
                    // when the dialog opened.
                    save(preferences, checked);
                    if (onChanged != null) {
                        onChanged.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * checked must hold at least eleven entries, or the array read throws before the later setters
     * run.
     */
    private static void save(ApplicationPreferences preferences, boolean[] checked) {
        preferences.setShowNotesField(checked[0]);
        preferences.setShowAddress(checked[1]);
        preferences.setShowNotificationField(checked[2]);
        preferences.setShowSmsField(checked[3]);
        preferences.setAllowTwoReminders(checked[4]);
        preferences.setShowConfirmSmsField(checked[5]);
        preferences.setShowStatusField(checked[6]);
        preferences.setShowDurationField(checked[7]);
        preferences.setShowColorField(checked[8]);
        preferences.setShowPriceField(checked[9]);
        preferences.setShowRecurringField(checked[10]);
    }
}
