/*
 * Lists reminders for a date range and filter in a RecyclerView, with two tappable date fields for
 * choosing the range. The range is kept in startMillis and endMillis and the filters in filterType
 * and filterStatus. Every change, whether from a picker, setFilters, setDateRange, showToday or
 * showLastThreeDays, updates the displayed dates and passes all four values to
 * TabRemindersAdapter.refresh. onCreateView builds the view and loads today's range, and
 * clearAdapters releases the adapter so that later refreshes do nothing.
 */
package net.selvovex.appointmentsplanner.reminders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.RDatePickerDialog;
import net.selvovex.appointmentsplanner.reports.AppointmentsTabSpaceDecoration;
import net.selvovex.appointmentsplanner.utils.Utils;

public class RemindersTabFragment extends Fragment implements RDatePickerDialog.IDatePickerCallBack {
    
    private TabRemindersAdapter adapter;
    private RecyclerView recyclerView;
    private View startDateContainer;
    private TextView startDateText;
    private View endDateContainer;
    private TextView endDateText;
    private TextView headerText;

    /**
     * Bounds in epoch milliseconds. The end is always moved to 23:59:59.999 of its day, while the
     * start is cleared to midnight except when it comes straight from the start picker.
     */
    private long startMillis;
    private long endMillis;

    /**
     * Filter codes passed unchanged to the adapter; both start at 0.
     */
    private int filterType = 0;
    private int filterStatus = 0;
    
    /**
     * Stores the picked value for the start exactly as returned, whereas the end picker below
     * widens its value to the end of that day so the chosen end day is fully included.
     */
    private void showStartDatePicker(View v) {
        RDatePickerDialog datePicker = new RDatePickerDialog();
        datePicker.setTimeMillis(startMillis);
        datePicker.setCallback(newDate -> {
            startMillis = newDate;
            updateStartText();
            onDateChanged(newDate);
        });
        datePicker.show(requireActivity().getSupportFragmentManager(), "datePicker");
    }

    private void showEndDatePicker(View v) {
        RDatePickerDialog datePicker = new RDatePickerDialog();
        datePicker.setTimeMillis(endMillis);
        datePicker.setCallback(newDate -> {
            endMillis = Utils.getEndOfDayInclusive(newDate);
            updateEndText();
            // onDateChanged ignores its argument; the refresh uses the stored fields.
            onDateChanged(newDate);
        });
        datePicker.show(requireActivity().getSupportFragmentManager(), "datePicker");
    }

    private void updateStartText() {
        startDateText.setText(Utils.formatDate(startMillis));
    }

    private void updateEndText() {
        endDateText.setText(Utils.formatDate(endMillis));
    }

    /**
     * The adapter is created before the final onDateChanged call, because refreshAdapter silently
     * skips a null adapter.
     */
    private void setupViews(View view) {
        headerText = view.findViewById(R.id.text_header);
        adapter = new TabRemindersAdapter(requireActivity(), headerText);

        recyclerView = view.findViewById(R.id.recyclerview_profile_reminders);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new AppointmentsTabSpaceDecoration((int) getResources().getDimension(R.dimen.spacing_tiny), (int) getResources().getDimension(R.dimen.spacing_tiny)));

        startDateContainer = view.findViewById(R.id.frame_profile_reminders_date_start);
        startDateContainer.setOnClickListener(this::showStartDatePicker);
        startDateText = view.findViewById(R.id.text_profile_reminders_date_start);

        endDateContainer = view.findViewById(R.id.frame_profile_reminders_date_end);
        endDateContainer.setOnClickListener(this::showEndDatePicker);
        endDateText = view.findViewById(R.id.text_profile_reminders_date_end);

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        startMillis = cal.getTimeInMillis();

        // The same Calendar is reused, so once the start has been read, moving it to 23:59:59.999
        // gives the end of the same day.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
        cal.set(java.util.Calendar.MINUTE, 59);
        cal.set(java.util.Calendar.SECOND, 59);
        cal.set(java.util.Calendar.MILLISECOND, 999);
        endMillis = cal.getTimeInMillis();

        updateStartText();
        updateEndText();

        // Triggers the first load, for today's range.
        onDateChanged(endMillis);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_persons_profile_reminders, container, false);
        setupViews(view);
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // After the superclass call, releases the adapter and detaches the list.
        super.onDestroyView();
        clearAdapters();
    }
    
    @Override
    public void onDateChanged(long newDate) {
        refreshAdapter();
    }

    public void setFilters(int filterType, int filterStatus) {
        this.filterType = filterType;
        this.filterStatus = filterStatus;
        refreshAdapter();
    }

    public void setDateRange(long start, long end) {
        startMillis = Utils.clearTimeOfDay(start);
        endMillis = Utils.getEndOfDayInclusive(end);
        updateStartText();
        updateEndText();
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setFilter(startMillis, endMillis, filterType, filterStatus);
        }
    }
    
    /**
     * The start goes back three days from today's midnight and the end is the end of today: on the
     * 10th, the range runs from the 7th at 00:00:00.000 to the 10th at 23:59:59.999.
     */
    public void showLastThreeDays() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.add(java.util.Calendar.DAY_OF_YEAR, -3);
        startMillis = cal.getTimeInMillis();

        // A fresh Calendar is needed because the first one was moved back three days.
        cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
        cal.set(java.util.Calendar.MINUTE, 59);
        cal.set(java.util.Calendar.SECOND, 59);
        cal.set(java.util.Calendar.MILLISECOND, 999);
        endMillis = cal.getTimeInMillis();

        updateStartText();
        updateEndText();
        refreshAdapter();
    }

    public void showToday() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        startMillis = Utils.clearTimeOfDay(cal.getTimeInMillis());
        endMillis = Utils.getEndOfDayInclusive(cal.getTimeInMillis());
        updateStartText();
        updateEndText();
        refreshAdapter();
    }
    
    /**
     * Releases the adapter and detaches it and the layout manager from the list. After this,
     * refreshAdapter does nothing until setupViews runs again.
     */
    public void clearAdapters() {
        if (adapter != null) {
            adapter.unregister();
            adapter = null;
        }
        
        if (recyclerView != null) {
            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }
}
