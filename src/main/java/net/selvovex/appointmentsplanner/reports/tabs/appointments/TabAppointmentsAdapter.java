/*
 * Feeds the reports list with appointments from NewAppointmentsManager. It loads either a
 * day-aligned time range, narrowed by group text when one is set, or the current appointments when
 * no range is set. Every data callback from AppointmentsDBHelper and every range change runs
 * reloadAppointments, which clears the selection, replaces the whole list, rewrites the summary
 * text and redraws all rows. Item ids and selection keys are both the row position, so a
 * SelectionTracker passed to setSelectionTracker maps keys straight back to list indices. Tapping
 * a row opens the appointment popup menu.
 */
package net.selvovex.appointmentsplanner.reports.tabs.appointments;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.dialogs.AppointmentPopupMenu;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class TabAppointmentsAdapter extends RecyclerView.Adapter<TabAppointmentsAdapter.AppointmentsHolder> implements IAppointmentsCallBack {

    /**
     * Caches one row's views once at creation and rebinds them for each position. Each optional
     * row's visibility is recomputed on every bind because holders are reused.
     */
    public class AppointmentsHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private TextView numberView;
        private TextView priceView;
        private TextView statusView;
        private TextView descriptionView;
        private TextView labelView;
        private TextView dateView;
        private TextView timeView;
        private TextView positionView;
        private View selectionOverlay;
        private View numberRow;
        private View descriptionRow;
        private View labelRow;
        private View currencyRow;
        private View priceRow;
        private CardView cardView;

        public AppointmentsHolder(@NonNull View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.cell_apointment_reports_title);
            numberView = (TextView) view.findViewById(R.id.cell_apointment_reports_number);
            priceView = (TextView) view.findViewById(R.id.cell_apointment_reports_price);
            statusView = (TextView) view.findViewById(R.id.cell_apointment_reports_status);
            descriptionView = (TextView) view.findViewById(R.id.cell_apointment_reports_description);
            labelView = (TextView) view.findViewById(R.id.cell_apointment_reports_label);
            dateView = (TextView) view.findViewById(R.id.cell_apointment_reports_day);
            timeView = (TextView) view.findViewById(R.id.cell_apointment_reports_time);
            positionView = (TextView) view.findViewById(R.id.cell_apointment_reports_position);
            selectionOverlay = view.findViewById(R.id.cell_apointment_reports_selection_overlay);
            numberRow = view.findViewById(R.id.cell_apointment_reports_number_layout);
            descriptionRow = view.findViewById(R.id.cell_apointment_reports_description_layout);
            labelRow = view.findViewById(R.id.cell_apointment_reports_label_layout);
            currencyRow = view.findViewById(R.id.cell_apointment_reports_currency_layout);
            priceRow = view.findViewById(R.id.cell_apointment_reports_price_layout);
            cardView = (CardView) view.findViewById(R.id.cell_apointment_reports_card_view);
            // The tap handler is attached once per holder. The appointment is looked up at click
            // time from the current adapter position, not captured at bind time.
            view.setOnClickListener((v)-> onItemClicked(view, v));
        }

        private void onItemClicked(View view, View viewSecond) {
            AppointmentPopupMenu.createMenu(activity, view, (Appointment) appointments.get(getAdapterPosition())).show();
        }

        private void bind(Appointment appointment, int position, boolean isSelected){

            // Numbering is 1-based, so position 0 shows "1." and position 4 shows "5.".
            positionView.setText((position + 1)+".");
            titleView.setText(appointment.getTitleConfidentialAware());
            numberView.setText(appointment.getNumberConfidentialAware());
            statusView.setText(ApplicationPreferences.getInstance().getStatusText(appointment.getStatus(), activity));
            priceView.setText(appointment.getCurrency() + " " + appointment.getPriceConfidentialAware());
            descriptionView.setText(appointment.getDescriptionConfidentialAware());
            // The label row is hidden first and shown only when the appointment's color maps to a
            // label with non-empty text, so a reused row does not keep a previous label.
            labelRow.setVisibility(View.GONE);
            if (appointment.getColor() != null){
                ColorLabelCloudItem label = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
                if (label != null && label.getLabel() != null && !label.getLabel().isEmpty()){
                    labelView.setText(label.getLabel());
                    labelRow.setVisibility(View.VISIBLE);
                }
            }
            dateView.setText(Utils.formatDate(appointment.getStartTime()));
            timeView.setText(Utils.formatHour(appointment.getStartTime()));
            // The number and description rows hide when their raw values are blank, while the two
            // field rows follow the app-wide preference flags.
            numberRow.setVisibility(Utils.isBlank(appointment.getNumber()) ? View.GONE : View.VISIBLE);
            descriptionRow.setVisibility(Utils.isBlank(appointment.getDescription()) ? View.GONE : View.VISIBLE);
            currencyRow.setVisibility(ApplicationPreferences.getInstance().isShowStatusField() ? View.VISIBLE : View.GONE);
            priceRow.setVisibility(ApplicationPreferences.getInstance().isShowPriceField() ? View.VISIBLE : View.GONE);
            // Applied last so the card colour, position text and overlay match the current
            // selection state rather than any earlier bind.
            setSelectedState(isSelected);
        }

        private void reset(){
        }

        /**
         * Both position and key come from the adapter position, matching getItemId, so a key of 3
         * refers to the fourth row in the current list.
         */
        public ItemDetailsLookup.ItemDetails<Long> getItemDetails(){
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    return getAdapterPosition();
                }

                @Nullable
                @Override
                public Long getSelectionKey() {
                    return (long)getAdapterPosition();
                }
            };
        }

        /**
         * A selected row swaps the position number for the overlay and uses selectedColor. An
         * unselected row restores the number, hides the overlay and uses normalColor.
         */
        public void setSelectedState(boolean isSelected) {
            if (isSelected) {
                cardView.setCardBackgroundColor(selectedColor);
                positionView.setVisibility(View.GONE);
                selectionOverlay.setVisibility(View.VISIBLE);
            } else {
                cardView.setCardBackgroundColor(normalColor);
                positionView.setVisibility(View.VISIBLE);
                selectionOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Range bounds in milliseconds. Zero in either one means no range is set, and the current
     * appointments are shown instead.
     */
    private long startTime;
    private long endTime;
    private String filterText;
    private List<Appointment> appointments;
    private SelectionTracker selectionTracker;
    private Activity activity;
    private TextView summaryView;
    /**
     * Both colours start with the same parsed value and are replaced by resource colours in the
     * constructor.
     */
    private int selectedColor = Color.parseColor("#E8F5E9");
    private int normalColor = Color.parseColor("#E8F5E9");

    public TabAppointmentsAdapter(Activity activity, TextView summaryView){
        // Stable ids are declared, with each id equal to the row position.
        setHasStableIds(true);
        this.activity = activity;
        this.summaryView = summaryView;
        // Runs before any range or tracker is set, so the first list is the current appointments
        // and there is no selection to clear.
        reloadAppointments();
        // Registers for data callbacks right away. unregisterListener or releaseData removes the
        // registration.
        AppointmentsDBHelper.getInstance().addCallBack(this);
        selectedColor = ContextCompat.getColor(activity, R.color.green_100);
        normalColor = ContextCompat.getColor(activity, R.color.green_50);
    }

    /**
     * Returns a new list holding the same appointment objects, so callers can reorder or trim it
     * without changing the adapter's list.
     */
    public ArrayList<Appointment> getAppointmentsCopy(){
        return new ArrayList<>(appointments);
    }

    public List<Appointment> getSelectedAppointments() {
        // Returns an empty list when no tracker is set or nothing is selected.
        List<Appointment> selected = new ArrayList<>();
        if (selectionTracker != null && selectionTracker.hasSelection()) {
            Selection<Long> selection = selectionTracker.getSelection();
            for (Long id : selection) {
                // Selection keys are positions; a reload clears the selection, so they still
                // point at the rows that were selected.
                selected.add(appointments.get(id.intValue()));
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(@NonNull AppointmentsHolder holder, int position) {
        // Selection is checked by item id, which equals position, so it lines up with the keys
        // from getItemDetails.
        boolean isSelected = selectionTracker != null && selectionTracker.isSelected(getItemId(position));
        holder.bind((Appointment) appointments.get(position), position, isSelected);
    }

    @NonNull
    @Override
    public AppointmentsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_appointment_reports, parent, false);
        return new AppointmentsHolder(itemView);
    }

    public void registerListener(){
        AppointmentsDBHelper.getInstance().addCallBack(this);
    }

    public void unregisterListener(){
        AppointmentsDBHelper.getInstance().removeCallBack(this);
    }

    @Override
    public int getItemCount() {
        // After releaseData sets the list to null, this reports 0 rows instead of dereferencing
        // null.
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull AppointmentsHolder holder) {
        super.onViewAttachedToWindow(holder);
        // This path only switches a row to selected. Unselected state is applied through bind.
        if (selectionTracker != null && selectionTracker.isSelected(holder.getItemId())) {
            holder.setSelectedState(true);
        }
    }

    @Override
    public void onViewRecycled(@NonNull AppointmentsHolder holder) {
        holder.reset();
        super.onViewRecycled(holder);
    }

    public void reloadAppointments(){
        if (selectionTracker != null) {
            selectionTracker.clearSelection();
        }
        // With both bounds set, a blank filterText loads everything in the range. Otherwise the
        // group query is run with filterText.
        if (startTime != 0 && endTime != 0) {
            if (Utils.isBlank(filterText)) {
                this.appointments = NewAppointmentsManager.Companion.getOrCreateInstance().getAppointmentsBetween(startTime, endTime);
            } else {
                this.appointments = NewAppointmentsManager.Companion.getOrCreateInstance().getAppointmentsBetweenByGroup(startTime, endTime, filterText);
            }
        }else {
            this.appointments = NewAppointmentsManager.Companion.getOrCreateInstance().getCurrentAppointments();
        }
        // The summary gets the shown count and the overall total as strings. For example, 3
        // appointments in range out of a total of 10 passes "3" and "10" to the format.
        this.summaryView.setText(MainApplication.applicationContext.getString(R.string.reports_summary_group_format,
                String.valueOf(this.appointments.size()),
                String.valueOf(NewAppointmentsManager.Companion.getOrCreateInstance().countAppointmentsTotal())));
        // Full refresh: any selection keyed by position was cleared above, before the list changed.
        this.notifyDataSetChanged();
    }

    public void releaseData(){
        // Stops callbacks before dropping the list, so later data events no longer trigger reloads
        // for this adapter.
        AppointmentsDBHelper.getInstance().removeCallBack(this);
        appointments = null;
    }

    /**
     * Each data callback, whatever its payload, triggers a full reload.
     */
    @Override
    public void onLoadStarted() {
        reloadAppointments();
    }

    public void setTimeRange(long startingTime, long endTime){
        // Bounds are widened to whole days: a start in mid-afternoon becomes the start of that
        // day, and the end becomes the end of its day. The list then reloads.
        this.startTime = Utils.getStartOfDay(startingTime);
        this.endTime = Utils.getEndOfDay(endTime);
        RLogger.logVerbose("setNewTime: "+Utils.twentyFourHourDayFirstDateTimeFormat.format(new Date(this.startTime)));
        reloadAppointments();
    }

    @Override
    public void onLoadFinished() {
        reloadAppointments();
    }

    /**
     * Must be set before selection can be shown or read. Until then every row binds as unselected.
     */
    public void setSelectionTracker(SelectionTracker tracker) {
        this.selectionTracker = tracker;
    }

    @Override
    public void onAppointmentsLoaded(List list) {
        reloadAppointments();
    }

    @Override
    public void onAppointmentAdded(Appointment appointment) {
        reloadAppointments();
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        reloadAppointments();
    }

    @Override
    public void onAppointmentRemoved(Appointment appointment) {
        reloadAppointments();
    }
}
