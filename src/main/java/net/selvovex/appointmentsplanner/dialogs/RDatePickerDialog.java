/*
 * Wraps the platform DatePickerDialog in a DialogFragment that returns the picked date in two
 * ways: through an optional in-memory callback and as a fragment result under requestKey. Setup
 * values travel as arguments, and saved instance state overrides them when the fragment is
 * recreated, so the picker reopens on the same date. A cancel is reported as an empty result under
 * a fixed key, separate from requestKey.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class RDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface IDatePickerCallBack {
        void onDateChanged(long newTimeMillis);
    }
    /**
     * timeMillis is the starting date and is also passed to Utils.buildDateMillis together with
     * resetTime when a date is picked. requestKey names the fragment result that carries the
     * picked date.
     */
    private long timeMillis;
    private boolean resetTime = true;
    private String requestKey = "date_picker_generic";
    private IDatePickerCallBack callback;

    /**
     * month is the picker's zero-based month, as in Calendar.MONTH (0 = January).
     */
    public static class DateResult {
        public final long timestamp;
        public final int year, month, day;

        public DateResult(long timestamp, int year, int month, int day) {
            this.timestamp = timestamp;
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    public static void show(FragmentManager fragmentManager, String requestKey, long timeMillis) {
        showWithResetFlag(fragmentManager, requestKey, timeMillis, true);
    }

    /**
     * Setup goes through arguments rather than setters, so it survives the system recreating the
     * fragment.
     */
    public static void showWithResetFlag(FragmentManager fragmentManager, String requestKey, long timeMillis, boolean resetTime) {
        RDatePickerDialog dialog = new RDatePickerDialog();

        Bundle args = new Bundle();
        args.putLong("arg_time_millis", timeMillis);
        args.putBoolean("arg_reset_time", resetTime);
        args.putString("arg_request_key", requestKey);
        dialog.setArguments(args);

        dialog.show(fragmentManager, "RDatePickerDialog");
    }

    /**
     * Reads a bundle posted by onDateSet. Missing keys come back as 0, so a bundle without these
     * keys gives timestamp 0 and 0/0/0.
     */
    public static DateResult getDateResult(Bundle bundle) {
        return new DateResult(
                bundle.getLong("result_date_timestamp", 0),
                bundle.getInt("result_year", 0),
                bundle.getInt("result_month", 0),
                bundle.getInt("result_day", 0)
        );
    }

    public void setCallback(IDatePickerCallBack cb) {
        this.callback = cb;
    }


    public void setResetTime(boolean resetTime) {
        this.resetTime = resetTime;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("state_time_millis", timeMillis);
        outState.putBoolean("state_reset_time", resetTime);
        outState.putString("state_request_key", requestKey);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Bundle result = new Bundle();
        // The key is the same for every picker, so a listener for it cannot tell which request was
        // cancelled.
        getParentFragmentManager().setFragmentResult("date_picker_cancelled", result);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        try {
            // Keeps the start date's time-of-day input (timeMillis) and the resetTime flag in the
            // built value. The callback is called before the fragment result, and the fragment
            // result is posted even when no callback is set.
            long newTimeMillis = Utils.buildDateMillis(year, month, dayOfMonth, timeMillis, resetTime);

            if (callback != null) {
                callback.onDateChanged(newTimeMillis);
            }

            Bundle result = new Bundle();
            result.putLong("result_date_timestamp", newTimeMillis);
            result.putInt("result_year", year);
            result.putInt("result_month", month);
            result.putInt("result_day", dayOfMonth);
            // Any Throwable from building or posting is caught and ignored, so neither the
            // callback nor the result may be delivered.
            getParentFragmentManager().setFragmentResult(requestKey, result);
        } catch (Throwable error) {}
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are read first. Saved state, if present, overrides them, for example a date
        // stored before a rotation.
        if (getArguments() != null) {
            timeMillis = getArguments().getLong("arg_time_millis", timeMillis);
            resetTime = getArguments().getBoolean("arg_reset_time", resetTime);
            requestKey = getArguments().getString("arg_request_key", "date_picker_generic");
        }

        // Restore from savedInstanceState (e.g. after screen rotation) to preserve state
        if (savedInstanceState != null) {
            timeMillis = savedInstanceState.getLong("state_time_millis", timeMillis);
            resetTime = savedInstanceState.getBoolean("state_reset_time", resetTime);
            requestKey = savedInstanceState.getString("state_request_key", requestKey);
        }

        // The initial picker date is timeMillis in the default time zone. An unset timeMillis of 0
        // opens on the epoch date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // The week-start preference is read each time the dialog is created, so a changed setting
        // applies the next time the picker opens.
        if (ApplicationPreferences.getInstance().isStartWeekWithSunday()) {
            datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        }

        return datePickerDialog;
    }
}
