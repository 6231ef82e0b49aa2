package net.selvovex.appointmentsplanner.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper.Reminder;
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.reminders.RemindersActivity;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;

/**
 * Helper class for managing SMS Reminders banner display and interactions.
 */
public class SmsReminderBannerHelper {

    /**
     * Singleton holding the session's dismissed flag and the reminder lists from the last
     * shouldShowBanner call.
     */
    private static SmsReminderBannerHelper instance;
    private boolean dismissed = false;

    /**
     * These lists are filled by shouldShowBanner and read later by updateBannerText and the card
     * click. So shouldShowBanner must run first, or the banner shows stale data.
     */
    private List<Reminder> pastReminders = null;
    private List<Reminder> todayReminders = null;


    private SmsReminderBannerHelper() {
        // Private constructor for singleton
    }

    public static synchronized SmsReminderBannerHelper getInstance() {
        if (instance == null) {
            instance = new SmsReminderBannerHelper();
        }
        return instance;
    }

    private List<Reminder> loadPastReminders() {
        long now = System.currentTimeMillis();
        // A start of 0 takes in every reminder from the epoch up to now, however old.
        long overdueCutoff = 0;

        return RemindersDBHelper.getInstance().getRemindersBetween(overdueCutoff, now);
    }

    private List<Reminder> loadTodayReminders() {
        long now = System.currentTimeMillis();
        long reminderCutoff;
        Calendar cal = Calendar.getInstance();
        // Sets the cutoff to 23:59:59.999 local time today, so "today" here means from now until
        // midnight.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        reminderCutoff = cal.getTimeInMillis();

        return RemindersDBHelper.getInstance().getRemindersBetween(now, reminderCutoff);

    }

    /**
     * Sets up click listeners for banner interactions.
     */
    public void setupBannerListeners(View bannerView, Context context) {
        View bannerCardView = bannerView.findViewById(R.id.banner_card);
        Button manageButton = bannerView.findViewById(R.id.manage_sms_button);
        ImageButton closeButton = bannerView.findViewById(R.id.close_banner_button);

        bannerCardView.setOnClickListener(v -> openFilteredReminders(context, v));
        manageButton.setOnClickListener(v -> openReminders(context, v));
        // Without the ready flag the close button is hidden entirely, so the banner cannot be
        // dismissed.
        if (ApplicationPreferences.getInstance().isReady()) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> onCloseButtonClicked(bannerView, context, v));
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks if the banner should be shown and loads the reminders it displays.
     * @return true if the banner should be shown, false otherwise
     */
    public boolean shouldShowBanner() {
        try {
            // Check if banner is enabled and not dismissed
            if (!ApplicationPreferences.getInstance().isShowSmsBanner() || dismissed) {
                return false;
            }

            pastReminders = loadPastReminders();
            todayReminders = loadTodayReminders();

            // If there are no reminders, banner is not visible
            if (pastReminders == null || pastReminders.isEmpty()) {
                if (todayReminders == null || todayReminders.isEmpty()) {
                    return false;
                }
            }

            return true;
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return false;
    }

    public void updateBannerText(View bannerView) {
        try {
            TextView bannerText = bannerView.findViewById(R.id.banner_text);
            ImageView bannerIcon = bannerView.findViewById(R.id.banner_icon);
            View statusIndicator = bannerView.findViewById(R.id.status_indicator);
            CardView bannerCardView = bannerView.findViewById(R.id.banner_card);

            Context context = bannerView.getContext();

            String text = "";
            boolean hasPast = (pastReminders != null && !pastReminders.isEmpty());
            boolean hasTodayShared = (todayReminders != null && !todayReminders.isEmpty());

            // Overdue reminders take priority over today's in both the text and the alert style.
            // With neither, the text is set empty.
            if (hasPast) {
                int pastCount = pastReminders.size();
                text = context.getString(R.string.sms_banner_past_count, String.valueOf(pastCount));
                applyBannerStyle(bannerIcon, statusIndicator, bannerCardView, context,true);
            } else if (hasTodayShared) {
                int count = todayReminders.size();
                text = context.getString(R.string.sms_banner_today_count, String.valueOf(count));
                applyBannerStyle(bannerIcon, statusIndicator, bannerCardView, context,false);
            }

            bannerText.setText(text);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Applies visual styling to the banner based on reminder state.
     * Changes icon, indicator, background, and text colors.
     *
     * @param icon Icon ImageView to update
     * @param indicator Status indicator View
     * @param alertState true for the past reminders style, false for today's style
     */
    private void applyBannerStyle(ImageView icon, View indicator, CardView bannerCardView, Context context, boolean alertState) {
        TextView titleText = bannerCardView.findViewById(R.id.banner_title);

        if (alertState) {
            icon.setImageResource(android.R.drawable.ic_dialog_alert);
            icon.setColorFilter(context.getColor(R.color.banner_alert_dark));
            indicator.setBackgroundColor(context.getColor(R.color.banner_alert_dark));
            bannerCardView.setCardBackgroundColor(context.getColor(R.color.banner_alert_dark));
            if (titleText != null) {
                titleText.setTextColor(context.getColor(R.color.banner_alert_light));
            }
        } else {
            icon.setImageResource(android.R.drawable.checkbox_on_background);
            icon.setColorFilter(context.getColor(R.color.banner_today_light));
            indicator.setBackgroundColor(context.getColor(R.color.banner_today_light));
            bannerCardView.setCardBackgroundColor(context.getColor(R.color.banner_today_light));
            if (titleText != null) {
                titleText.setTextColor(context.getColor(R.color.banner_today_medium));
            }
        }
        TextView bannerText = bannerCardView.findViewById(R.id.banner_text);
        if (titleText != null && bannerText != null) {
            bannerText.setTextColor(titleText.getCurrentTextColor());
        }
    }

    /**
     * Handles close button click - shows confirmation dialog.
     * Dialog is shown only once using ApplicationPreferences.
     *
     * @param bannerView The banner view being closed
     * @param context Application context
     * @param view The clicked view
     */
    private void onCloseButtonClicked(View bannerView, Context context, View view) {
        // The confirmation is asked only once. Every later close hides the banner for this session
        // only.
        if (ApplicationPreferences.getInstance().getBoolean("asked_close_sms_banner", false)) {
            // Just close for this session
            hideBanner(bannerView);
        } else {
            // Show dialog for the first time
            showCloseDialog(bannerView, context);

        }
    }

    /**
     * Compares two reminders by the trigger time.
     *
     * @param a First reminder
     * @param b Second reminder
     * @return comparison result (-1, 0, or 1)
     */
    private static int compareByTime(Reminder a, Reminder b) {
        return Long.compare(a.timestampTrigger, b.timestampTrigger);
    }


    /**
     * Opens the Reminders activity with past reminders filter.
     * Filters reminders from oldest overdue to end of today.
     *
     * @param context Application context
     */
    private void openFilteredReminders(Context context, View view) {
        Intent intent = new Intent(context, RemindersActivity.class);

        // The custom range runs from the earliest overdue trigger time to the end of today. This
        // covers every overdue reminder and also today's remaining ones.
        if(pastReminders != null && !pastReminders.isEmpty()) {
            long from = Collections.min(pastReminders, (a, b) -> compareByTime(a, b)).timestampTrigger;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long to = cal.getTimeInMillis();

            intent.putExtra("filter_sms_by_custom_range", true);
            intent.putExtra("filter_start_date", from);
            intent.putExtra("filter_end_date", to);
        } else {
            // Otherwise filter for today
            intent.putExtra("filter_sms_by_today", true);
        }
        context.startActivity(intent);
        AnalyticsManager.INSTANCE.logSmsBannerViewDetails();
    }

    /**
     * Opens the Reminders activity.
     *
     * @param context Application context
     */
    private static void openReminders(Context context, View view) {
        Intent intent = new Intent(context, RemindersActivity.class);
        context.startActivity(intent);
        AnalyticsManager.INSTANCE.logSmsBannerSendNow();
    }

    /**
     * Temporarily hides the banner for this session.
     *
     * @param bannerView The banner view to hide
     */
    private void hideBanner(View bannerView) {
        bannerView.setVisibility(View.GONE);
        // Only the in-memory flag is set. The banner comes back after the process restarts.
        dismissed = true;
        AnalyticsManager.INSTANCE.logSmsBannerDismissed(false);
    }

    /**
     * Permanently disables the SMS reminders banner by updating ApplicationPreferences.
     *
     * @param bannerView The banner view to disable
     * @param context Application context
     */
    private void disableBannerPermanently(View bannerView, Context context) {
        ApplicationPreferences.getInstance().setShowSmsBanner(false);
        bannerView.setVisibility(View.GONE);
        dismissed = true;
        AnalyticsManager.INSTANCE.logSmsBannerDismissed(true);
    }

    /**
     * Shows a confirmation dialog asking if the user wants to disable the reminders notification
     * banner
     *
     * @param bannerView The banner view
     * @param context Application context
     */
    private void showCloseDialog(View bannerView, Context context) {
        YesNoDialog.showWithTwoActions(
                context,
                context.getString(R.string.sms_banner_close_dialog_title),
                context.getString(R.string.sms_banner_close_dialog_message),
                context.getString(R.string.sms_banner_close_dialog_not_again),
                context.getString(R.string.sms_banner_close_dialog_yes),
                v -> onCloseDeclined(bannerView, v),
                v -> onCloseConfirmed(bannerView, context, v)
        );
        // The question is marked as asked when the dialog is shown, not when it is answered. A
        // dialog dismissed without choosing is never shown again.
        ApplicationPreferences.getInstance().putBoolean("asked_close_sms_banner", true);
    }

    /**
     * Handles "Yes" response in close dialog.
     * Permanently disables the banner.
     */
    private void onCloseConfirmed(View bannerView, Context context, View view) {
        disableBannerPermanently(bannerView, context);
    }

    /**
     * Handles "No" response in close dialog.
     * Hides banner only for this session.
     */
    private void onCloseDeclined(View bannerView, View view) {
        hideBanner(bannerView);
    }
}
