/*
 * A dialog that collects a start date, an end date and a description for a holiday, then passes
 * them to a NewHolidayCallback. Tapping a date card opens a date picker. Choosing a start date
 * fills in the end date when none is set yet, then opens the end picker. Both dates live in
 * startMillis and endMillis, where 0 means "not picked". Confirm fills a missing date from the
 * other one, rejects an end before the start, and dismisses only when the callback reports
 * success.
 */
package net.selvovex.appointmentsplanner.holidays.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.RDatePickerDialog;
import net.selvovex.appointmentsplanner.holidays.HolidaysMVP;
import net.selvovex.appointmentsplanner.utils.DialogSizingExtensionsKt;
import net.selvovex.appointmentsplanner.utils.Utils;

public class NewHolidayDialog extends DialogFragment implements View.OnClickListener {

    private CardView startDateCard;
    private CardView endDateCard;
    private TextView startDateText;
    private TextView endDateText;
    private EditText descriptionInput;

    private HolidaysMVP.NewHolidayCallback callback;
    private AlertDialog alertDialog;
    /**
     * 0 marks a date as unpicked. The pickers then open on the current time, and confirm treats it
     * as missing rather than as the epoch.
     */
    private long startMillis = 0;
    private long endMillis = 0;
    private HolidayItem editingItem = null;

    /**
     * A null editingItem opens the dialog for a new holiday. Otherwise its fields fill the form
     * and it is passed back unchanged to the callback. Both fields are set directly; a recreated
     * dialog takes its host activity as the callback and the item from its saved state.
     */
    public static void showNewHolidayDialog(AppCompatActivity activity, HolidayItem editingItem, HolidaysMVP.NewHolidayCallback callback) {
        NewHolidayDialog newHolidayDialog = new NewHolidayDialog();
        newHolidayDialog.editingItem = editingItem;
        newHolidayDialog.callback = callback;
        newHolidayDialog.show(activity.getSupportFragmentManager(), "NewHolidayDialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogSizingExtensionsKt.setDialogMaxWidth(this);
    }

    /**
     * Only editingItem is saved. After recreation, the dates are reloaded from editingItem in
     * onCreateDialog, or stay 0 for a new holiday.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("editingItem", editingItem);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showStartDatePicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startDateCard:
                showStartDatePicker();
                break;
            case R.id.endDateCard:
                showEndDatePicker();
                break;
            case R.id.confirm:
                // Example: only an end of 5000 is picked, so startMillis becomes 5000 and the
                // holiday covers a single day. Equal dates pass; an end earlier than the start
                // stops here with a toast.
                if (startMillis == 0 && endMillis == 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.holiday_pick_at_least_one_date),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (startMillis == 0) {
                    startMillis = endMillis;
                } else if (endMillis == 0) {
                    endMillis = startMillis;
                } else if (endMillis < startMillis) {
                    Toast.makeText(getActivity(),
                            getString(R.string.holiday_end_date_before_start_date),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The callback's return value decides the outcome. False keeps the dialog open
                // with the entered values so the user can try again.
                if (callback.onHolidayConfirmed(editingItem, descriptionInput.getText().toString(), startMillis, endMillis)) {
                    dismiss();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.decline:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View promptsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_holiday, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        if (savedInstanceState != null) {
            // The callback passed to showNewHolidayDialog is gone after recreation, so the host
            // activity is cast instead. The cast throws ClassCastException if the activity does
            // not implement NewHolidayCallback.
            callback = (HolidaysMVP.NewHolidayCallback) getActivity();
            editingItem = (HolidayItem) savedInstanceState.getSerializable("editingItem");
        }

        startDateText = promptsView.findViewById(R.id.startDateText);
        endDateText = promptsView.findViewById(R.id.endDateText);

        startDateCard = promptsView.findViewById(R.id.startDateCard);
        startDateCard.setOnClickListener(this);
        endDateCard = promptsView.findViewById(R.id.endDateCard);
        endDateCard.setOnClickListener(this);

        descriptionInput = promptsView.findViewById(R.id.customMessageEditText);


        promptsView.findViewById(R.id.confirm).setOnClickListener(this);
        promptsView.findViewById(R.id.decline).setOnClickListener(this);


        // A date text is set only when the stored time is positive. A 0 leaves the layout's
        // placeholder text and still counts as unpicked on confirm.
        if (editingItem != null) {
            startMillis = editingItem.getStartTime();
            if (startMillis > 0) {
                startDateText.setText(Utils.formatDate(startMillis));
            }

            endMillis = editingItem.getEndTime();
            if (endMillis > 0) {
                endDateText.setText(Utils.formatDate(endMillis));
            }
            descriptionInput.setText(editingItem.getDescription());
        }

        alertDialog = alertDialogBuilder.create();

        // Opens the start picker as soon as the dialog is first created. Picking a start date then
        // opens the end picker, so a new holiday takes two taps.
        if (savedInstanceState == null) {
            showStartDatePicker();
        }

        return alertDialog;
    }

    private void showStartDatePicker() {
        RDatePickerDialog datePickerDialog = new RDatePickerDialog();
        // Opens on today when no start is picked; otherwise on the current start, so editing
        // begins from the saved date.
        if (startMillis == 0) {
            datePickerDialog.setTimeMillis(System.currentTimeMillis());
        } else {
            datePickerDialog.setTimeMillis(startMillis);
        }
        datePickerDialog.setCallback(this::onStartDateSelected);
        // Both pickers use the same "datePicker" tag on the activity's fragment manager, not this
        // dialog's child manager.
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private void onStartDateSelected(long millis) {
        startMillis = millis;
        // An end that is already set is kept even if the new start is later. Example: end 10
        // March, start moved to 12 March, so the end stays 10 March and confirm shows the
        // end-before-start toast.
        if (endMillis <= 0) {
            endMillis = millis;
        }
        startDateText.setText(Utils.formatDate(startMillis));

        // Chaining into the end picker lets a new single-day holiday be entered by accepting both
        // pickers.
        showEndDatePicker();
    }

    private void showEndDatePicker() {
        RDatePickerDialog datePickerDialog = new RDatePickerDialog();
        if (endMillis == 0) {
            datePickerDialog.setTimeMillis(System.currentTimeMillis());
        } else {
            datePickerDialog.setTimeMillis(endMillis);
        }
        datePickerDialog.setCallback(this::onEndDateSelected);
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private void onEndDateSelected(long millis) {
        // No check against the start happens here; the order of the dates is checked only on
        // confirm.
        endMillis = millis;
        endDateText.setText(Utils.formatDate(endMillis));
    }
}
