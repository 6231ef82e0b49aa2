package net.selvovex.appointmentsplanner.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.historysms.HistorySMSDialog;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Editor for a message template (share text, reminder and confirmation SMS). The text is edited
 * with placeholders such as (name) or (date): tapping a darker word inserts its placeholder at the
 * cursor, and the preview below shows the message filled in with the given appointment. With a
 * previous appointment (a rescheduled one), (prevdate) and (prevhour) are offered too. The
 * callback gets the template as typed and the filled-in message.
 */
public class CreateTextSendSMSDialog {

    private static final String[] FIELD_PLACEHOLDERS = {"(name)", "(number)", "(description)", "(address)", "(price)", "(service)"};
    private static final String[] DATE_PLACEHOLDERS = {"(date)", "(hour)"};
    private static final String[] PREVIOUS_DATE_PLACEHOLDERS = {"(prevdate)", "(prevhour)"};

    /**
     * Editor for a reminder message: no title, OK and cancel buttons, and the SMS history on offer.
     */
    public static void showForReminder(AppCompatActivity activity, Appointment previousAppointment, Appointment appointment, String text, CreateTextInterface callback) {
        showSms(activity, previousAppointment, appointment, text, null, activity.getString(R.string.ok), activity.getString(R.string.cancel), true, callback);
    }

    /**
     * previousAppointment may be null. showHistory adds a button that opens the saved SMS texts;
     * a picked text replaces the edited one.
     */
    public static void showSms(AppCompatActivity activity, Appointment previousAppointment, Appointment appointment, String text, String title, String positiveButtonText, String negativeButtonText, boolean showHistory, CreateTextInterface callback) {
        int padding = dp(activity, 16);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        LinearLayout editRow = new LinearLayout(activity);
        editRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText editText = new EditText(activity);
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        editText.setMinLines(3);
        editRow.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (showHistory) {
            ImageButton historyButton = new ImageButton(activity);
            historyButton.setImageResource(android.R.drawable.ic_menu_recent_history);
            historyButton.setBackground(null);
            historyButton.setOnClickListener(v -> HistorySMSDialog.show(activity, editText::setText));
            editRow.addView(historyButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        content.addView(editRow);

        content.addView(hint(activity, activity.getString(R.string.message_hit_darker_name_to_insert_into_sms)));
        content.addView(placeholderGroup(activity, editText, FIELD_PLACEHOLDERS));
        content.addView(hint(activity, activity.getString(R.string.message_hit_appointment_date_and_time_to_insert_into_sms)));
        content.addView(placeholderGroup(activity, editText, DATE_PLACEHOLDERS));
        if (previousAppointment != null) {
            content.addView(placeholderGroup(activity, editText, PREVIOUS_DATE_PLACEHOLDERS));
        }

        final TextView preview = new TextView(activity);
        preview.setPadding(0, padding / 2, 0, padding / 2);
        preview.setText(fillIn(text, previousAppointment, appointment));
        content.addView(preview);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preview.setText(fillIn(s.toString(), previousAppointment, appointment));
            }
        });

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(scrollView)
                .setPositiveButton(positiveButtonText, (dialog, which) -> {
                    String pureText = editText.getText().toString();
                    if (callback != null) {
                        callback.onConfirm(pureText, fillIn(pureText, previousAppointment, appointment));
                    }
                })
                .setNegativeButton(negativeButtonText, null);
        builder.create().show();
    }

    /**
     * The template with the appointment's values in place of the placeholders, and the previous
     * appointment's date and hour when there is one.
     */
    private static String fillIn(String template, Appointment previousAppointment, Appointment appointment) {
        if (Utils.isBlank(template) || appointment == null) {
            return template;
        }
        String message = Utils.fillAppointmentTemplate(template, appointment, true);
        if (previousAppointment != null) {
            message = Utils.replacePreviousDateTime(message, previousAppointment);
        }
        return message;
    }

    private static TextView hint(AppCompatActivity activity, String text) {
        TextView hint = new TextView(activity);
        hint.setText(text);
        hint.setPadding(0, dp(activity, 8), 0, 0);
        return hint;
    }

    private static ChipGroup placeholderGroup(AppCompatActivity activity, EditText editText, String[] placeholders) {
        ChipGroup group = new ChipGroup(activity);
        for (String placeholder : placeholders) {
            Chip chip = new Chip(activity);
            chip.setText(placeholder);
            chip.setOnClickListener(v -> insertAtCursor(editText, placeholder));
            group.addView(chip);
        }
        return group;
    }

    private static void insertAtCursor(EditText editText, String placeholder) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), placeholder);
    }

    private static int dp(AppCompatActivity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * pureText is the template as typed, with its placeholders; messageToSend is the same text
     * filled in with the appointment.
     */
    public interface CreateTextInterface {
        void onConfirm(String pureText, String messageToSend);
    }
}
