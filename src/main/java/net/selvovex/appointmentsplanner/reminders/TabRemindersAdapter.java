/*
 * Lists stored reminders in a RecyclerView, filtered by time range, type and status, and lets the
 * user mark them sent, delete them, or send SMS or WhatsApp reminders by hand. The adapter keeps
 * one list, and reloadReminders refills it from RemindersDBHelper whenever a filter changes, a row
 * action finishes, or AppointmentsDBHelper reports an appointment change through the callback
 * registered in the constructor. Each RemindersHolder reads its reminder from that shared list by
 * adapter position at click time, so actions work on the last loaded snapshot. The callback stays
 * registered until unregister is called, so owners call it when the list is torn down.
 */
package net.selvovex.appointmentsplanner.reminders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersManager;
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.CountryCodePickerHelper;
import net.selvovex.appointmentsplanner.utils.PermissionsUtil;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Also acts as the appointments callback, so any change in the appointment store re-queries the
 * reminders instead of patching rows one by one.
 */
public class TabRemindersAdapter extends RecyclerView.Adapter<TabRemindersAdapter.RemindersHolder>  implements IAppointmentsCallBack {

    /**
     * Holds RemindersDBHelper.Reminder objects, cast on every read; it is cleared and refilled in
     * place by reloadReminders, and holders index into it by adapter position.
     */
    private final List reminders = new ArrayList();
    private final boolean multipleGroups = ApplicationPreferences.getInstance().getGroups().size() > 1;
    /**
     * May be null, in which case reloadReminders skips the count update.
     */
    private TextView countView;
    private Context context;
    /**
     * The filters and the range start at 0 and are passed unchanged to queryReminders until
     * setFilter replaces them.
     */
    private int typeFilter = 0;
    private int statusFilter = 0;
    private long rangeStart, rangeEnd;
    /**
     * Labels and colours are resolved once in the constructor and reused by every bind.
     */
    private final String textScheduled, textSent, textFailed, notificationText, smsText, whatsAppText, defaultGroupId, textDefault;
    private final int colorScheduled, colorSent, colorFailed, colorHighlight, colorNeutral;
    /**
     * Read once at construction and used only for the type label, while bind's send button text
     * and sendReminder read the preference again each time.
     */
    private final boolean whatsAppReminder = ApplicationPreferences.getInstance().isWhatsAppReminder();
    /**
     * One flag shared by all rows: it sets the maximum lines of every row's notes and the title of
     * the expand item in each popup.
     */
    private boolean expanded = false;

    //Regular constructor
    public TabRemindersAdapter(Context context, TextView countView){
        this.countView = countView;

        // sendReminder casts this to Activity when it asks for the SMS permission, so the adapter
        // must be built with an Activity context.
        this.context = context;

        textScheduled = context.getString(2131952409);
        textSent = context.getString(2131952406);
        textFailed = context.getString(2131952405);
        notificationText = context.getString(2131952484);
        smsText = context.getString(2131952485);
        whatsAppText = context.getString(2131952503);
        colorScheduled = Utils.getThemeColor(context, 2131100446);
        colorSent = Utils.getThemeColor(context, 2131099730);
        colorFailed = Utils.getThemeColor(context, 2131099698);
        colorHighlight = Utils.getThemeColor(context, 2131100462);
        colorNeutral= Utils.getThemeColor(context, 2131100439);

        defaultGroupId = MyGroupItem.createDefault().getGroupId();
        textDefault = context.getString(2131951835);

        // Loads before the first layout, using the default 0 range and filters, so getItemCount is
        // already correct when the RecyclerView first asks.
        reloadReminders();

        // Registration comes after the first load; from here on every appointment event triggers a
        // full reload until unregister.
        AppointmentsDBHelper.getInstance().addCallBack(this);
    }

    /**
     * Each callback below ignores its argument and reloads, because the reminder query reads the
     * store afresh and needs nothing from the event.
     */
    @Override
    public void onAppointmentAdded(Appointment appointment) {
        reloadReminders();
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        reloadReminders();
    }

    @Override
    public void onAppointmentRemoved(Appointment appointment) {
        reloadReminders();
    }

    @Override
    public void onAppointmentsLoaded(List appointments) {
        reloadReminders();
    }

    @Override
    public void onLoadStarted() {
        reloadReminders();
    }

    @Override
    public void onLoadFinished() {
        reloadReminders();
    }

    /**
     * All four values are stored before the single reload, so the query never runs with a
     * half-updated filter.
     */
    public void setFilter(long start, long end, int type, int status) {
        this.rangeStart = start;
        this.rangeEnd = end;
        this.typeFilter = type;
        this.statusFilter = status;
        reloadReminders();
    }

    /**
     * Clears and refills the shared list, updates the count view, then redraws all rows. For
     * example, if the query returns 3 reminders, the count reads "3" and getItemCount returns 3.
     */
    public void reloadReminders() {
        reminders.clear();
        reminders.addAll(RemindersDBHelper.getInstance().queryReminders(rangeStart, rangeEnd, typeFilter, statusFilter));

        if (countView != null) {
            countView.setText(String.valueOf(reminders.size()));
        }

        // Needed after the list is swapped; without it the RecyclerView would keep the old item
        // count and could bind positions that no longer exist.
        notifyDataSetChanged();

    }

    /**
     * Undoes the constructor's registration so the helper stops calling back into this adapter.
     */
    public void unregister() {
        AppointmentsDBHelper.getInstance().removeCallBack(this);
    }

    @NonNull
    @Override
    public RemindersHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(2131558623, parent, false);
        return new RemindersHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RemindersHolder holder, int position) {

        holder.bind((RemindersDBHelper.Reminder) reminders.get(position), position);
    }

    @Override
    public int getItemCount() {

        return reminders.size();
    }

    @Override
    public void onViewRecycled(@NonNull RemindersHolder holder) {
        holder.clear();
        super.onViewRecycled(holder);
    }

    /**
     * Inner (non-static) so it can use the adapter's list, context, expanded flag and
     * reloadReminders directly.
     */
    public class RemindersHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView icon;
        private TextView title, number, notes, statusLabel, typeLabel, groupName, triggerTime, startTime, sentTime;
        private Button sendButton, deleteButton;
        private View numberRow, notesRow, groupRow, statusRow;


        /**
         * Views are looked up once per holder, and listeners are set here rather than in bind, so
         * each click finds its reminder by the holder's current position.
         */
        public RemindersHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(2131362548);
            number = itemView.findViewById(2131362593);
            notes = itemView.findViewById(2131362924);
            statusLabel = itemView.findViewById(2131362873);
            typeLabel = itemView.findViewById(2131362990);
            groupName = itemView.findViewById(2131362338);
            triggerTime = itemView.findViewById(2131362978);
            startTime = itemView.findViewById(2131361967);
            sentTime = itemView.findViewById(2131362190);
            icon = itemView.findViewById(2131362361);

            numberRow = itemView.findViewById(2131362591);
            notesRow = itemView.findViewById(2131362923);
            statusRow = itemView.findViewById(2131362189);
            groupRow = itemView.findViewById(2131362337);

            sendButton = itemView.findViewById(2131362769);
            deleteButton = itemView.findViewById(2131362185);

            sendButton.setOnClickListener(this::onSendClick);
            deleteButton.setOnClickListener(this::onDeleteClick);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {

                    // getAdapterPosition() returns -1 when the row is detached or a change is
                    // pending, and such clicks are then ignored. The same holds for
                    // onSendClick and onDeleteClick.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // Captured as final so the popup and dialog callbacks still act on this
                    // reminder even if the list is reloaded while they are open.
                    final RemindersDBHelper.Reminder reminder = (RemindersDBHelper.Reminder) reminders.get(position);
                    final PopupMenu popup = new PopupMenu(context, clickedView);
                    // scheduled reminders that are not in-app notifications can still be sent manually
                    if (reminder.status == 0 && reminder.type != 0) {
                        // This menu carries a send item whose title follows the WhatsApp
                        // preference, read again at click time.
                        popup.inflate(2131689478);

                        MenuItem menuItem = popup.getMenu().findItem(2131362477);
                        if (menuItem != null) {
                            if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                                menuItem.setTitle(context.getString(2131952030));
                            } else {
                                menuItem.setTitle(context.getString(2131952028));
                            }
                        }

                    } else {

                        // Reminders that are already sent, and in-app notifications, get the other
                        // menu; for any type other than 0 an extra item is made visible that leads
                        // to sendReminder like the send item.
                        popup.inflate(2131689479);

                        if (reminder.type != 0) {
                            MenuItem menuItem = popup.getMenu().findItem(2131362472);
                            if (menuItem != null) {
                                menuItem.setVisible(true);
                            }
                        }
                    }


                    // The expand item's title mirrors the shared expanded flag at the moment the
                    // popup opens.
                    MenuItem menuItem = popup.getMenu().findItem(2131362469);
                    if (menuItem != null) {
                        if (expanded) {
                            menuItem.setTitle(context.getString(2131952024));
                        } else {
                            menuItem.setTitle(context.getString(2131952026));
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 2131362461:
                                    // Mark-sent only runs after the user confirms in the yes/no
                                    // dialog.
                                    YesNoDialog.showMessage(context,
                                            context.getString(2131951675),
                                            new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The reminder is marked sent by appointment start
                                            // time plus type, and the pending trigger for that
                                            // type is cancelled: type 0 the notification alarm,
                                            // type 1 the first SMS reminder, any other type the
                                            // second.
                                            if (reminder.type == 0) {
                                                RemindersDBHelper.getInstance().markReminderSent(reminder.appointment.getStartTime(), 0);
                                                RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                                            } else if (reminder.type == 1){
                                                RemindersDBHelper.getInstance().markReminderSent(reminder.appointment.getStartTime(), 1);
                                                RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                                            } else {
                                                RemindersDBHelper.getInstance().markReminderSent(reminder.appointment.getStartTime(), 2);
                                                RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);

                                            }
                                            // Reloads so the row shows its new status and the
                                            // count matches the filter.
                                            reloadReminders();
                                        }
                                    });

                                    break;
                                case 2131362464:
                                    confirmDelete(reminder);
                                    break;

                                // Both send items share one path, so the popup and the row's send
                                // button behave the same.
                                case 2131362477:
                                case 2131362472:
                                    sendReminder(reminder);
                                    break;
                                case 2131362469:
                                    // notifyDataSetChanged redraws every row, because the flag
                                    // changes the notes line limit for all of them.
                                    expanded = !expanded;
                                    notifyDataSetChanged();
                                    break;

                            }

                            return false;
                        }
                    });

                    popup.show();
                }
            });
        }

        /**
         * Same lookup as the row click; a detached row is ignored.
         */
        private void onSendClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            final RemindersDBHelper.Reminder reminder = (RemindersDBHelper.Reminder) reminders.get(position);
            sendReminder(reminder);
        }

        private void onDeleteClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            final RemindersDBHelper.Reminder reminder = (RemindersDBHelper.Reminder) reminders.get(position);
            confirmDelete(reminder);
        }

        /**
         * Deleting only happens after the user confirms; its alarm is cancelled and the list is
         * then reloaded so the row and count disappear.
         */
        private void confirmDelete(final RemindersDBHelper.Reminder reminder) {
            YesNoDialog.showMessage(context,
                    context.getString(2131951676),
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemindersDBHelper.getInstance().deleteReminder(reminder);
                    // The pending trigger goes too, cancelled per type as "mark sent" does.
                    if (reminder.type == 0) RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                    else if (reminder.type == 1) RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                    else RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);
                    reloadReminders();
                }
            });
        }

        /**
         * Fills every view on each bind, since holders are reused and any visibility or text left
         * unset would carry over from another reminder.
         */
        private void bind(RemindersDBHelper.Reminder reminder, int position) {
            // Title and number use the confidential-aware getters, so masked appointments stay
            // masked in the list.
            title.setText(reminder.appointment.getTitleConfidentialAware());
            notes.setText(reminder.text);

            if (expanded) {
                // Expanded shows the full notes; collapsed limits them to two lines.
                notes.setMaxLines(Integer.MAX_VALUE);
            } else {
                notes.setMaxLines(2);
            }

            number.setText(reminder.appointment.getNumberConfidentialAware());

            // The row's visibility depends on the raw number, so a masked number still shows its
            // row when the appointment has one.
            numberRow.setVisibility(!Utils.isBlank(reminder.appointment.getNumber()) ? View.VISIBLE : View.GONE);

            if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                sendButton.setText(context.getString(2131952030));
            } else {
                sendButton.setText(context.getString(2131952028));
            }

            // Same condition as the popup's send menu: only scheduled reminders of a
            // non-notification type can be sent by hand.
            if (reminder.status == 0 && reminder.type != 0) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
            }

            deleteButton.setVisibility(View.VISIBLE);


            // status 0 is scheduled; 1 (shown) and 2 (marked sent) are sent
            if (reminder.status == 0) {
                icon.setImageResource(2131231215);
                statusLabel.setText(textScheduled);
                statusLabel.setTextColor(colorScheduled);
            } else {
                statusLabel.setText(textSent);
                statusLabel.setTextColor(colorSent);
                icon.setImageResource(2131231214);
            }

            // Trigger and start times are each shown as date, a dash, then hour.
            triggerTime.setText(Utils.formatDate(reminder.timestampTrigger) + " - " + Utils.formatHour(reminder.timestampTrigger));

            startTime.setText(Utils.formatDate(reminder.appointment.getStartTime()) + " - " + Utils.formatHour(reminder.appointment.getStartTime()));
            // The sent time is formatted for every status, but its row is shown only once sent.
            sentTime.setText(Utils.formatDate(reminder.timestampSent) + " - " + Utils.formatHour(reminder.timestampSent));

            statusRow.setVisibility( reminder.status != 0 ? View.VISIBLE : View.GONE);
            // Group visibility reads the preference live on every bind.
            groupRow.setVisibility(ApplicationPreferences.getInstance().hasMultipleGroups() ? View.VISIBLE : View.GONE);

            // Type 0 is an in-app notification; any other type is labelled WhatsApp or SMS by the
            // flag cached at construction.
            typeLabel.setText(reminder.type == 0 ? notificationText : (whatsAppReminder ? whatsAppText : smsText));

            groupName.setText(ApplicationPreferences.getInstance().getGroupName(reminder.group));

            // Blank reminder text hides the whole notes row rather than showing an empty field.
            if (Utils.isBlank(reminder.text)){
                notesRow.setVisibility(View.GONE);
            } else {
                notesRow.setVisibility(View.VISIBLE);
            }
        }

        private void clear() {

        }


        /**
         * Picks WhatsApp or SMS from the preference at call time. On success it cancels the
         * pending trigger for the reminder's type and marks the reminder shown; the list is
         * reloaded after every attempt that reaches a send, so a failed send leaves the row
         * scheduled.
         */
        private void sendReminder(RemindersDBHelper.Reminder reminder) {
            if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                // WhatsApp needs a country code: without one a dialog offers the country picker
                // and the method returns without sending.
                if (!ApplicationPreferences.getInstance().hasCountryCode()) {
                    YesNoDialog.showWithTwoActions(context,
                            context.getString(2131951833),
                            context.getString(2131952507),
                            context.getString(2131951732),
                            context.getString(2131952304),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The code chosen in the picker is delivered to onCountryPicked.
                            CountryCodePickerHelper.showCountryPicker(context,
                                    RemindersHolder.this::onCountryPicked);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    // Logged before returning, so analytics count each blocked attempt.
                    AnalyticsManager.INSTANCE.logWhatsAppMissingCountryCode();
                    return;
                }
                AnalyticsManager.INSTANCE.logCountryCodeAvailable();

                boolean messageSent = false;
                // The appointment's group decides whether confidential handling applies.
                if (ApplicationPreferences.getInstance().hasAnyConfidentialField(ApplicationPreferences.getInstance().findGroupById(reminder.appointment.getGroupId()))) {

                    // With confidential fields the message is rebuilt from the appointment's
                    // template: the first pattern for type 1, the second pattern for type 2, sent
                    // to the confidential-aware number.
                    if (reminder.type == 1) {

                        messageSent = Utils.sendWhatsAppMessage(context,
                                reminder.appointment.getNumberConfidentialAware(),
                                Utils.fillAppointmentTemplate(reminder.appointment.getSMSReminderBeforeTextPattern(), reminder.appointment));

                        if (messageSent) {
                            RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                        }

                    } else if (reminder.type == 2) {

                        messageSent = Utils.sendWhatsAppMessage(context,
                                reminder.appointment.getNumberConfidentialAware(),
                                Utils.fillAppointmentTemplate(reminder.appointment.getSMSReminderBeforeTextPattern2(), reminder.appointment));
                        if (messageSent) {
                            RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);
                        }

                    } else if (reminder.type == 0)  {
                        // A type 0 notification sends no message; it counts as sent so its alarm
                        // is cancelled and it is marked shown below.
                        messageSent = true;
                        RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                    }
                } else {

                    // Without confidential fields, the stored reminder text goes to the raw
                    // number, and the cancel follows only on success.
                    messageSent = Utils.sendWhatsAppMessage(context, reminder.appointment.getNumber(), reminder.text);

                    if (messageSent) {
                        if (reminder.type == 1) {
                            RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                        } else if (reminder.type == 2 )  {
                            RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);
                        } else if (reminder.type == 0) {
                            RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                        }
                    }
                }

                // Marks shown only when the send succeeded; the reload still runs either way.
                if (messageSent) {
                    RemindersDBHelper.getInstance().markReminderShownFor(reminder);
                }
                reloadReminders();
            } else {
                // SMS needs SEND_SMS. If it is missing, the method requests it with request code
                // 118 and returns; it does not retry, so the user sends again after granting.
                if (!PermissionsUtil.hasPermission(context, Manifest.permission.SEND_SMS)) {
                    // The cast throws if the adapter was built with a non-Activity context.
                    PermissionsUtil.requestPermissions((Activity)context,
                            new String[] {Manifest.permission.SEND_SMS}, 118);
                    return;
                }

                // Logged before the send attempt, so it counts attempts, including ones that fail.
                AnalyticsManager.INSTANCE.logReminderSmsSentFromReminders();

                boolean messageSent = false;
                // Same confidential split as the WhatsApp branch, but through sendSmsIntent.
                if (ApplicationPreferences.getInstance().hasAnyConfidentialField(ApplicationPreferences.getInstance().findGroupById(reminder.appointment.getGroupId()))) {
                    if (reminder.type == 1) {
                        messageSent = Utils.sendSmsIntent(context,
                                reminder.appointment.getNumberConfidentialAware(),
                                Utils.fillAppointmentTemplate(reminder.appointment.getSMSReminderBeforeTextPattern(), reminder.appointment));

                        if (messageSent) {
                            RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                        }
                    } else if (reminder.type == 2) {
                        messageSent = Utils.sendSmsIntent(context,
                                reminder.appointment.getNumberConfidentialAware(),
                                Utils.fillAppointmentTemplate(reminder.appointment.getSMSReminderBeforeTextPattern2(), reminder.appointment));

                        if (messageSent) {
                            RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);
                        }
                    } else if (reminder.type == 0)  {
                        messageSent = true;
                        RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                    }

                } else {

                    messageSent = Utils.sendSmsIntent(context, reminder.appointment.getNumber(), reminder.text);

                    if (messageSent) {
                        if (reminder.type == 1) {
                            RemindersManager.INSTANCE.cancelSmsReminder(reminder.appointment);
                        } else if (reminder.type == 2) {
                            RemindersManager.INSTANCE.cancelSmsReminder2(reminder.appointment);
                        } else if (reminder.type == 0) {
                            RemindersManager.INSTANCE.cancelNotificationAlarm(reminder.appointment);
                        }
                    }
                }

                // As in the WhatsApp branch, only a successful send is marked shown; the reload
                // runs regardless.
                if (messageSent) {
                    RemindersDBHelper.getInstance().markReminderShownFor(reminder);
                }
                reloadReminders();
            }
        }

        private void onCountryPicked(String countryCode) {

        }
    }

}
