/*
 * Shows every appointment from NewAppointmentsManager as a card in a RecyclerView, sorted by the
 * appointments' natural order. It highlights the one card whose time window contains the current
 * moment. refresh() loads and sorts the list, runs calculateActivePosition to find that card,
 * redraws everything and then notifies the IPendingAppointments listener. onBindViewHolder reads
 * the shared appointments list and activePosition to colour, fill and expand each card. Tapping a
 * card toggles its call, message, edit and options buttons, which dial, send a text, open
 * NewAppointmentActivity for editing or show AppointmentPopupMenu.
 */
package net.selvovex.appointmentsplanner.home.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.dialogs.AppointmentPopupMenu;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.home.interfaces.IPendingAppointments;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.ExtensionsKt;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class PendingAppointmentsAdapter extends RecyclerView.Adapter<PendingAppointmentsAdapter.EventViewHolder> {

    /**
     * Notified at the end of every refresh(), once the list and the active position have both been
     * updated.
     */
    private IPendingAppointments listener;
    private LayoutInflater inflater;
    /**
     * Raw list of Appointment items, indexed by adapter position; it is null until the first
     * refresh(), and getItemCount and onBindViewHolder both treat null as empty.
     */
    private List appointments;

    /**
     * Index of the appointment in progress at the last refresh, or -1 when there is none; it is
     * only recomputed by refresh(), never as time passes.
     */
    private int activePosition = -1;
    private final int noPosition = -1;

    private MainActivity activity;

    /**
     * These initial values are overwritten in the constructor: the corner radius comes from a
     * dimension resource and the stroke width becomes 1dp in pixels.
     */
    private int strokeWidth = 6;
    private int cornerRadius = 6;

    /**
     * Two-digit day and full month name in the default locale, so 5 March is shown as "05 March".
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    private final int defaultTextColor = Color.parseColor("#212121");
    /**
     * Read once in the constructor, so a theme change only takes effect in a newly created
     * adapter.
     */
    private boolean isDarkTheme = false;

    public PendingAppointmentsAdapter(MainActivity activity, IPendingAppointments listener) {
        this.listener = listener;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.isDarkTheme = ApplicationPreferences.getInstance().isDarkTheme();
        cornerRadius = activity.getResources().getDimensionPixelSize(R.dimen.card_corner_radius);
        strokeWidth = Utils.dpToPx(activity, 1);
    }

    /**
     * Scans the list in order and stores the first index whose half-open window from start to
     * start plus duration seconds contains the current time. Because the loop breaks on the first
     * hit, overlapping appointments resolve to the earliest in sorted order. Any exception, such
     * as an element that is not an Appointment, is printed and leaves activePosition at -1.
     */
    private void calculateActivePosition() {
        try {
            // Reset before any check so that an empty list or a failure never leaves a stale index
            // from an earlier refresh.
            activePosition = noPosition;

            if (appointments == null || appointments.isEmpty()) {
                RLogger.logVerbose("calculateActivePosition: no appointments to check");
                return;
            }

            long now = System.currentTimeMillis();
            RLogger.logVerbose("calculateActivePosition: now=" + new java.util.Date(now));

            for (int i = 0; i < appointments.size(); i++) {
                Appointment appointment = (Appointment) appointments.get(i);
                Long duration = appointment.getDuration();

                // A missing or non-positive duration becomes 0, which makes end equal start; the
                // half-open test below then can never match, so such appointments are never
                // active.
                if (duration == null || duration <= 0) {
                    RLogger.logVerbose("calculateActivePosition: item " + i + " has no duration");
                    duration = 0L;
                }

                long start = appointment.getStartTime();
                // Duration is in seconds: a start of 10:00 with duration 1800 gives an end of
                // 10:30, so the item is active at 10:15 but not at exactly 10:30.
                long end = start + (duration * 1000L);

                RLogger.logVerbose("calculateActivePosition: item " + i +
                        " start=" + new java.util.Date(start) +
                        " end=" + new java.util.Date(end) +
                        " duration=" + duration + "s (" + (duration * 1000L) + "ms)");

                if (now >= start && now < end) {
                    activePosition = i;
                    RLogger.logVerbose("calculateActivePosition: found active at position " + i);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        RLogger.logVerbose("calculateActivePosition: final activePosition=" + activePosition);
    }

    private void callNumber(Appointment appointment, View v) {
        Utils.dialNumber(activity, appointment.getNumberConfidentialAware());
    }

    private void messageNumber(Appointment appointment, View v) {
        Utils.sendSmsIntent(activity, appointment.getNumberConfidentialAware(), "");
    }

    private void openEditor(Appointment appointment, View v) {
        Intent intent = new Intent(activity, NewAppointmentActivity.class);
        intent.putExtra("APPOINTMENT", appointment);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

    private void showPopupMenu(EventViewHolder viewHolder, Appointment appointment, View v) {
        AppointmentPopupMenu.createMenu(activity, viewHolder.optionsButton, appointment).show();
    }

    /**
     * The edit button's visibility acts as the card's expanded flag: if it is visible, all four
     * buttons collapse, otherwise all four show. An appointment without a number skips the toggle
     * and opens the popup menu anchored at the tapped view, so call and message are only shown
     * here when a number exists. Any rebind resets these visibilities from activePosition, so a
     * manual toggle lasts only until the next bind.
     */
    private void toggleActionButtons(EventViewHolder viewHolder, Appointment appointment, View v) {
        if (viewHolder.getAdapterPosition() == -1) return;

        if (Utils.isBlank(appointment.getNumber())) {
            AppointmentPopupMenu.createMenu(activity, v, appointment).show();
            return;
        }

        if (viewHolder.editButton.getVisibility() == View.VISIBLE) {
            viewHolder.callButton.setVisibility(View.GONE);
            viewHolder.messageButton.setVisibility(View.GONE);
            viewHolder.editButton.setVisibility(View.GONE);
            viewHolder.optionsButton.setVisibility(View.GONE);
        } else {
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.messageButton.setVisibility(View.VISIBLE);
            viewHolder.editButton.setVisibility(View.VISIBLE);
            viewHolder.optionsButton.setVisibility(View.VISIBLE);
        }
    }

    public int getActivePosition() {
        return activePosition;
    }

    /**
     * Binds one card's colours, texts, optional rows, click handlers, dimming and active
     * highlight. A position at or past the list size is ignored, which leaves the holder as it was
     * last bound.
     */
    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        if (appointments != null && position < appointments.size()) {
            Appointment appointment = (Appointment) appointments.get(position);

            int color = ExtensionsKt.parseColorOrDefault(appointment.getColor());
            holder.colorStrip.setBackgroundColor(color);

            // The card background depends on the theme, using the fallback colour in dark mode and
            // the light colour otherwise, while the strip above keeps the parsed colour.
            int cardColor = isDarkTheme ? ExtensionsKt.parseFallbackColor(appointment.getColor()) : ExtensionsKt.parseLightColor(appointment.getColor());
            holder.cardView.setCardBackgroundColor(cardColor);

            // Text and icon tint follow the card background so they stay readable: white on a dark
            // card and #212121 otherwise.
            int textColor = Utils.isDarkColor(cardColor) ? Color.WHITE : defaultTextColor;
            holder.dateText.setTextColor(textColor);
            holder.timeText.setTextColor(textColor);
            holder.titleText.setTextColor(textColor);
            holder.descriptionText.setTextColor(textColor);
            holder.addressTitleText.setTextColor(textColor);
            holder.addressText.setTextColor(textColor);
            holder.colorLabelTitleText.setTextColor(textColor);
            holder.colorLabelText.setTextColor(textColor);

            holder.callButton.setColorFilter(textColor);
            holder.messageButton.setColorFilter(textColor);
            holder.editButton.setColorFilter(textColor);
            holder.optionsButton.setColorFilter(textColor);

            // Listeners are replaced on every bind so that each one captures the appointment now
            // at this position; a recycled holder never acts on an earlier appointment.
            holder.callButton.setOnClickListener(v -> callNumber(appointment, v));
            holder.messageButton.setOnClickListener(v -> messageNumber(appointment, v));
            holder.editButton.setOnClickListener(v -> openEditor(appointment, v));
            holder.optionsButton.setOnClickListener(v -> showPopupMenu(holder, appointment, v));
            holder.rootView.setOnClickListener(v -> toggleActionButtons(holder, appointment, v));

            holder.dateText.setText(dateFormat.format(new Date(appointment.getStartTime())));
            holder.timeText.setText(Utils.formatHour(appointment.getStartTime()));
            holder.titleText.setText(appointment.getTitleConfidentialAware());

            // The blank check uses the raw field, but the displayed text is the confidential-aware
            // version.
            if (Utils.isBlank(appointment.getDescription())) {
                holder.descriptionText.setVisibility(View.GONE);
            } else {
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(appointment.getDescriptionConfidentialAware());
            }

            if (Utils.isBlank(appointment.getAddress())) {
                holder.addressTitleText.setVisibility(View.GONE);
                holder.addressText.setVisibility(View.GONE);
            } else {
                holder.addressTitleText.setVisibility(View.VISIBLE);
                holder.addressText.setVisibility(View.VISIBLE);
                holder.addressText.setText(appointment.getAddressConfidentialAware());
            }

            // The colour label row shows only when preferences map this appointment's colour
            // string to a non-empty label; a null item or a null or empty label hides both the
            // title and the value.
            ColorLabelCloudItem colorLabelCloudItem = ApplicationPreferences.getInstance().getColorLabel(appointment.getColor());
            if (colorLabelCloudItem != null && colorLabelCloudItem.getLabel() != null && !colorLabelCloudItem.getLabel().isEmpty()) {
                holder.colorLabelTitleText.setVisibility(View.VISIBLE);
                holder.colorLabelText.setVisibility(View.VISIBLE);
                holder.colorLabelText.setText(colorLabelCloudItem.getLabel());
            } else {
                holder.colorLabelTitleText.setVisibility(View.GONE);
                holder.colorLabelText.setVisibility(View.GONE);
            }

            // Dim appointments whose start time has already passed
            if (appointment.getStartTime() < System.currentTimeMillis()) {
                holder.rootView.setAlpha(0.5f);
            } else {
                holder.rootView.setAlpha(1.0f);
            }

            // This compares against the index cached at refresh, so a card only becomes active or
            // inactive after another refresh().
            if (position == activePosition) {
                // Active card: show action buttons
                if (Utils.isBlank(appointment.getNumber())) {
                    holder.callButton.setVisibility(View.GONE);
                    holder.messageButton.setVisibility(View.GONE);
                } else {
                    holder.callButton.setVisibility(View.VISIBLE);
                    holder.messageButton.setVisibility(View.VISIBLE);
                }
                holder.editButton.setVisibility(View.VISIBLE);
                holder.optionsButton.setVisibility(View.VISIBLE);
                // An active appointment has already started, so the dimming above will usually
                // have set alpha to 0.5; this restores full opacity for the highlighted card.
                holder.rootView.setAlpha(1.0f);

                // Rounded stroke background in the appointment color
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setCornerRadius(cornerRadius);
                // The outline uses the full parsed colour and a transparent fill, so the card's
                // own background shows through inside the stroke.
                drawable.setStroke(strokeWidth, ExtensionsKt.parseColorOrDefault(appointment.getColor()));
                drawable.setColor(Color.TRANSPARENT);
                holder.wrapperView.setBackground(drawable);
            } else {
                // Inactive card: collapse and remove background
                holder.callButton.setVisibility(View.GONE);
                holder.messageButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.optionsButton.setVisibility(View.GONE);

                // Holders are recycled, so without clearing this a card once bound as active would
                // keep its outline.
                holder.wrapperView.setBackground(null);
            }
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(inflater.inflate(R.layout.home_pending_appointment_item_view, parent, false));
    }

    /**
     * Drops the root click listener, which captures a holder and an appointment, before delegating
     * to the superclass.
     */
    @Override
    public void onViewRecycled(EventViewHolder holder) {
        holder.rootView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * The list is sorted before calculateActivePosition so the stored index matches the positions
     * bound next. The active index is set before notifyDataSetChanged so the rebind sees it. The
     * listener is called last, when getItemCount and getActivePosition already reflect the new
     * data.
     */
    public void refresh() {
        if (appointments != null) {
            appointments.clear();
        }

        appointments = NewAppointmentsManager.Companion.getOrCreateInstance().getAppointmentsAll();
        // This raw sort relies on Appointment's natural ordering, and elements that cannot be
        // compared with each other would throw here.
        Collections.sort(appointments);

        calculateActivePosition();
        notifyDataSetChanged();

        listener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return appointments != null ? appointments.size() : 0;
    }

    /**
     * Looks up every child view once when the holder is created, so binding does no further
     * searching; the package-private fields are read directly by the adapter.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView dateText;
        TextView timeText;
        TextView titleText;
        TextView descriptionText;
        View colorStrip;
        CardView cardView;
        View wrapperView;

        ImageView callButton;
        ImageView messageButton;
        ImageView editButton;
        ImageView optionsButton;

        TextView addressTitleText;
        TextView addressText;
        TextView colorLabelTitleText;
        TextView colorLabelText;

        public EventViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            wrapperView = itemView.findViewById(R.id.frame_home_pending_appointment_wrapper);
            dateText = itemView.findViewById(R.id.text_home_pending_appointment_date);
            timeText = itemView.findViewById(R.id.text_home_pending_appointment_time);
            titleText = itemView.findViewById(R.id.text_home_pending_appointment_title);
            descriptionText = itemView.findViewById(R.id.text_home_pending_appointment_description);
            colorStrip = itemView.findViewById(R.id.view_home_pending_appointment_color_strip);
            cardView = (CardView) itemView.findViewById(R.id.card_home_pending_appointment_wrapper);

            callButton = itemView.findViewById(R.id.image_callNumber);
            messageButton = itemView.findViewById(R.id.image_messageNumber);
            editButton = itemView.findViewById(R.id.image_editNumber);
            optionsButton = itemView.findViewById(R.id.image_options_number);

            addressTitleText = itemView.findViewById(R.id.text_phone_number_title);
            addressText = itemView.findViewById(R.id.text_calendarEvent_address);
            colorLabelTitleText = itemView.findViewById(R.id.text_color_label_title);
            colorLabelText = itemView.findViewById(R.id.text_color_label);
        }
    }
}
