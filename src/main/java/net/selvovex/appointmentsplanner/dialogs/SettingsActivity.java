/*
 * Runs the settings screen, where each row shows a stored preference and opens a dialog or toggle
 * that changes it. onCreate first binds every row, which assigns the view fields and wires the
 * click listeners. It then fills the row texts from ApplicationPreferences and hides every row
 * outside the requested category. Each handler writes the new value, refreshes the matching text
 * and may add a flag to resultIntent. finish() compares the week-start flag against initialFlag
 * and checks themeChanged. If either differs, it restarts MainActivity as a new task, and it
 * always returns resultIntent with result code 123. Edits to SMS patterns can push the new text to
 * stored appointments, with the progress dialog shown while that runs.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.HistorySMSDBHelper;
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.day.DayTimeSlotDesignDialog;
import net.selvovex.appointmentsplanner.drive.StartBackupService;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.theme.Theme;
import net.selvovex.appointmentsplanner.theme.ThemeManager;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.CountryCodePickerHelper;
import net.selvovex.appointmentsplanner.utils.NotificationUtil;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class SettingsActivity extends BaseActivity {

    /**
     * Both patterns print the minutes as a literal "00", so only the hour varies. Neither is given
     * a Locale, so they use the default one. They are static and shared by every instance, and
     * only refreshAllSettings calls them.
     */
    private static final SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:00 a");
    private static final SimpleDateFormat timeFormat24h = new SimpleDateFormat("HH:00");

    /**
     * These text views are assigned in the bind methods and read by the refresh methods, so the
     * binding must run before any refresh.
     */
    private TextView statusText, reminderModeText, languageText, themeText, smsAppText, planText;
    private SwitchCompat notificationsSwitch, reminderSwitch;
    private TextView countryCodeText;
    private TextView replyPatternText;
    private TextView reminderBeforeText;
    private TextView confirmPatternText;
    private TextView reminderBefore2Text;
    private TextView smsTemplateText;
    /**
     * Created at the end of onCreate. showProgress, hideProgress and showProgressMessage all use
     * it.
     */
    protected ProgressDialog progressDialog;
    /**
     * Taken from the EXTRA_CATEGORY intent extra. 0 leaves every row visible, and 1 to 4 show a
     * single group of rows.
     */
    private int category = 0;
    /**
     * Gathers the RESTART_ACTIVITY and REFRESH_ALL flags while the screen is open. finish()
     * returns it as the activity result.
     */
    private final Intent resultIntent = new Intent();
    /**
     * Holds the week-start flag as it was when the activity was built. finish() restarts
     * MainActivity when the current value differs. onLanguageSelected inverts it on purpose to
     * force that restart.
     */
    private boolean initialFlag = ApplicationPreferences.getInstance().isStartWeekWithSunday();
    /**
     * Set by onThemeSelected. finish() then restarts MainActivity even if the week-start flag is
     * unchanged.
     */
    private boolean themeChanged = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Binding comes first because refreshAllSettings writes to statusText, reminderModeText
        // and the switches, and those fields are assigned only during binding.
        bindSectionButtons();

        refreshAllSettings();
        refreshTimeSlotVisibility();
        // The category is read after all rows are bound and filled, so rows hidden here still hold
        // current values.
        category = getIntent().getIntExtra("EXTRA_CATEGORY", 0);
        applyCategoryVisibility();

        // Cancelling the progress dialog calls cancel(), which finishes the activity through the
        // overridden finish(). showProgress must not run before this line, because progressDialog
        // is still null until then.
        progressDialog = RProgressDialog.create(this, getString(R.string.message_please_wait), true, dialog -> cancel());
    }

    /**
     * Each of the first three color rows opens TextColorDialog with its own callback, and the
     * background row opens the variant with extras. The preview texts start out in the colors
     * currently stored.
     */
    private void bindColorButtons() {
        findViewById(R.id.settings_color_header).setOnClickListener(this::pickHeaderColor);
        findViewById(R.id.settings_color_mine).setOnClickListener(this::pickSecondaryColor);
        findViewById(R.id.settings_color_others).setOnClickListener(this::pickTertiaryColor);
        findViewById(R.id.settings_color_background).setOnClickListener(this::pickBackgroundColor);

        ((TextView) findViewById(R.id.color_text_header)).setTextColor(ApplicationPreferences.getInstance().getNoWorkingDayColor());
        ((TextView) findViewById(R.id.color_text_mine)).setTextColor(ApplicationPreferences.getInstance().getMyHolidayColor());
        ((TextView) findViewById(R.id.color_text_others)).setTextColor(ApplicationPreferences.getInstance().getOthersHolidayColor());

        // The background color is shown as a tinted preview, not as a text color, so it has its
        // own refresh method.
        refreshBackgroundColorPreview();
    }

    /**
     * Each bind method assigns its view fields. Most also fill their own text at once, while the
     * status, reminder mode, language and slot texts wait for refreshAllSettings in onCreate.
     */
    private void bindSectionButtons() {
        bindStatusButton();
        bindReminderModeButton();
        bindNotificationsSwitch();
        bindReminderSwitch();
        bindDataButtons();
        bindDatePickerButton();
        bindColorButtons();
        bindTimeSlotButtons();
        bindLanguageButton();
        bindThemeButton();
        bindSmsAppButton();
        bindSmsPatternButtons();
        bindPlanButton();
        bindSignatureView();
        bindCreateAppointmentSettings();
        bindToggleButton();
    }

    /**
     * The status row toggles the start-week-with-Sunday preference. Its yes/no text is written by
     * refreshAllSettings, not here.
     */
    private void bindStatusButton() {
        statusText = findViewById(R.id.status_text);
        findViewById(R.id.status_button).setOnClickListener(this::toggleEnabledFlag);
    }

    /**
     * Binds the five SMS text rows. Each one edits a different stored text through the same text
     * dialog.
     */
    private void bindSmsPatternButtons() {
        bindReminderBeforeButton();
        bindReminderBefore2Button();
        bindConfirmPatternButton();
        bindReplyPatternButton();
        bindSmsTemplateButton();
    }

    private void bindCreateAppointmentSettings() {
        findViewById(R.id.settings_create_appointment).setOnClickListener(this::onCreateAppointmentSettingsClicked);
    }

    /**
     * The row text is filled at once from the last appointment's confirm pattern, or from the
     * default string when that pattern is blank.
     */
    private void bindConfirmPatternButton() {
        confirmPatternText = findViewById(R.id.send_confirm_pattern);
        findViewById(R.id.send_confirm_pattern_layout).setOnClickListener(this::showConfirmPatternDialog);
        refreshConfirmPatternText();
    }

    private void bindReminderBeforeButton() {
        reminderBeforeText = findViewById(R.id.note_reminder_before_pattern);
        findViewById(R.id.note_reminder_before_pattern_layout).setOnClickListener(this::showReminderBeforeDialog);
        refreshReminderBeforeText();
    }

    /**
     * The second reminder row is shown only when two reminders are allowed, and
     * refreshTimeSlotVisibility applies the same rule again after binding.
     */
    private void bindReminderBefore2Button() {
        reminderBefore2Text = findViewById(R.id.note_reminder_before_pattern_2);
        View layout = findViewById(R.id.note_reminder_before_pattern_2_layout);
        layout.setVisibility(ApplicationPreferences.getInstance().isAllowTwoReminders() ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(this::showReminderBefore2Dialog);
        refreshReminderBefore2Text();
    }

    private void bindSmsTemplateButton() {
        smsTemplateText = findViewById(R.id.note_sms_template);
        findViewById(R.id.note_sms_template_layout).setOnClickListener(this::showSmsTemplateDialog);
        refreshSmsTemplateText();
    }

    /**
     * Tapping this row edits the cancel-SMS confirm text through onConfirmPatternClicked and
     * onSmsTemplateSaved.
     */
    private void bindReplyPatternButton() {
        replyPatternText = findViewById(R.id.send_reply_pattern);
        findViewById(R.id.send_reply_pattern_layout).setOnClickListener(this::onConfirmPatternClicked);
        refreshReplyPatternText();
    }

    /**
     * The two arrays are captured by the listener and indexed with the same position. Entry i of
     * the names must therefore describe entry i of the locales.
     */
    private void bindLanguageButton() {
        String[] languagesArray = getResources().getStringArray(R.array.array_languages_names);
        String[] languageLocales = getResources().getStringArray(R.array.array_language_locales);
        languageText = findViewById(R.id.language_text);
        findViewById(R.id.language_button).setOnClickListener((v) -> showLanguageDialog(languageLocales, languagesArray, v));
    }

    private void bindThemeButton() {
        themeText = findViewById(R.id.theme_text);
        findViewById(R.id.theme_button).setOnClickListener(this::onThemeClicked);
        refreshThemeText();
    }

    private void bindSmsAppButton() {
        smsAppText = findViewById(R.id.sms_app_text);
        findViewById(R.id.sms_app_button).setOnClickListener(this::onSmsAppClicked);
        refreshSmsAppText();
    }

    private void onSmsAppClicked(View view) {
        showSmsAppDialog();
    }

    private void onThemeClicked(View view) {
        showThemeDialog();
    }

    /**
     * Any stored method other than "whatsapp", including null, shows the SMS label. Calling equals
     * on the literal keeps a null value from throwing.
     */
    private void refreshSmsAppText() {
        String method = ApplicationPreferences.getInstance().getReminderMethod();
        if ("whatsapp".equals(method)) {
            smsAppText.setText(R.string.sms_app_whatsapp);
        } else {
            smsAppText.setText(R.string.sms_app_sms);
        }
    }

    private void refreshThemeText() {
        Theme theme = ApplicationPreferences.getInstance().getTheme();
        // A null theme is replaced with SYSTEM because a switch on a null enum throws
        // NullPointerException.
        if (theme == null) theme = Theme.SYSTEM;
        switch (theme) {
            case LIGHT:
                themeText.setText(R.string.theme_light);
                break;
            case DARK:
                themeText.setText(R.string.theme_dark);
                break;
            case SYSTEM:
            default:
                themeText.setText(R.string.theme_follow_system);
                break;
        }
    }

    /**
     * The text of this row is the label of one of four display-option combinations, and
     * refreshAllSettings writes it.
     */
    private void bindReminderModeButton() {
        reminderModeText = findViewById(R.id.reminder_mode_text);
        findViewById(R.id.reminder_mode_button).setOnClickListener(this::showReminderModeDialog);
    }

    private void onPlanClicked(View view) {
        showPlanDialog();
    }

    /**
     * The plan row may be absent from the layout. Listener and text are then skipped, and
     * refreshPlanText returns early for a null planText.
     */
    private void bindPlanButton() {
        planText = findViewById(R.id.plan_text);
        View planButton = findViewById(R.id.plan_button);
        if (planButton != null && planText != null) {
            planButton.setOnClickListener(this::onPlanClicked);
            refreshPlanText();
        }
    }

    /**
     * "business" and "standard" get their own labels. Any other stored value, null included, shows
     * the automatic label.
     */
    private void refreshPlanText() {
        if (planText == null) return;
        String pkg = ApplicationPreferences.getInstance().getPreferredWhatsAppPackage();
        if ("business".equals(pkg)) {
            planText.setText(R.string.whatsapp_plan_business);
        } else if ("standard".equals(pkg)) {
            planText.setText(R.string.whatsapp_plan_standard);
        } else {
            planText.setText(R.string.whatsapp_plan_auto);
        }
    }

    /**
     * Returns Unit because TextColorDialog takes a Kotlin function. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse. The color is stored as the
     * appointments-count color and shown in the preview.
     */
    private Unit applyBackgroundColor(String hex) {
        int color = Color.parseColor(hex);
        ApplicationPreferences.getInstance().setAppointmentsCountColor(color);
        refreshBackgroundColorPreview();
        return null;
    }

    /**
     * The listener is attached before refreshAllSettings. When syncNotificationSwitch unchecks a
     * checked switch, the listener runs with false and cancels the notification.
     */
    private void bindNotificationsSwitch() {
        notificationsSwitch = findViewById(R.id.notes_reminder_switch);
        notificationsSwitch.setOnCheckedChangeListener(this::onNotificationsToggled);
    }

    /**
     * refreshAllSettings sets the switch from the stored value, so the listener may write that
     * same value back without changing anything.
     */
    private void bindReminderSwitch() {
        reminderSwitch = findViewById(R.id.reminder_switch);
        reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onReminderSwitchChanged(buttonView, isChecked));
    }

    /**
     * Both destructive actions go through a yes/no confirmation before anything is deleted.
     */
    private void bindDataButtons() {
        findViewById(R.id.button_delete_all).setOnClickListener(this::confirmDeleteAll);
        findViewById(R.id.persons_button).setOnClickListener(SettingsActivity::onPersonsMenuClicked);
    }

    /**
     * The status text is a local captured by the listener. Each tap reads the stored banner flag,
     * stores its inverse and shows yes or no to match.
     */
    private void bindToggleButton() {
        TextView toggleText = findViewById(R.id.sms_banner_status_text);
        toggleText.setText(ApplicationPreferences.getInstance().isShowSmsBanner() ? R.string.yes : R.string.no);
        findViewById(R.id.sms_banner_toggle_layout)
                .setOnClickListener(v -> {
                    boolean current = ApplicationPreferences.getInstance().isShowSmsBanner();
                    boolean next = !current;
                    ApplicationPreferences.getInstance().setShowSmsBanner(next);
                    toggleText.setText(next ? R.string.yes : R.string.no);
                });
    }

    /**
     * The handler for a positive answer is static, so the deletion touches only the data helpers
     * and not this activity's views.
     */
    private void confirmDeleteAll(View view) {
        YesNoDialog.showMessage(this, getString(R.string.message_are_you_sure_delete_all), SettingsActivity::onDeleteAllDataConfirmed);
    }

    private void bindDatePickerButton() {
        findViewById(R.id.go_to_date).setOnClickListener(this::showDatePicker);
    }

    /**
     * The hours_slot row opens a list labeled with short week-day names. The design row's text
     * follows the old-style flag, just as in refreshTimeSlotText.
     */
    private void bindTimeSlotButtons() {
        findViewById(R.id.hours_slot).setOnClickListener(this::showSlotDurationDialog);
        findViewById(R.id.days_design_layout).setOnClickListener(this::showTimeSlotDesignDialog);
        if (ApplicationPreferences.getInstance().isOldStyleEnabled()) {
            ((TextView) findViewById(R.id.days_design_text)).setText(getString(R.string.time_slots_old_style));
        } else {
            ((TextView) findViewById(R.id.days_design_text)).setText(getString(R.string.time_slots_new_style));
        }
    }

    /**
     * The design dialog calls this back, so it returns Unit for Kotlin. It rechecks the old-style
     * flag and relabels the row.
     */
    private Unit refreshTimeSlotText() {
        if (ApplicationPreferences.getInstance().isOldStyleEnabled()) {
            ((TextView) findViewById(R.id.days_design_text)).setText(getString(R.string.time_slots_old_style));
        } else {
            ((TextView) findViewById(R.id.days_design_text)).setText(getString(R.string.time_slots_new_style));
        }
        return null;
    }

    /**
     * refreshTimeSlotText is passed as the callback so the row label can follow the style picked
     * in the dialog.
     */
    private void showTimeSlotDesignDialog(View view) {
        DayTimeSlotDesignDialog.Companion.show(getSupportFragmentManager(), 0L, this::refreshTimeSlotText);
    }

    /**
     * Binds the country-code row. Its text is the stored code in upper case, or the none string.
     */
    private void bindSignatureView() {
        countryCodeText = findViewById(R.id.country_code_pattern);
        findViewById(R.id.country_code_pattern_layout).setOnClickListener(this::onCountryCodeClicked);
        refreshSignatureText();
    }

    // ============================================================
    // Click handlers
    // ============================================================

    private void toggleEnabledFlag(View view) {
        // The stored flag is inverted and the texts are refreshed. Two taps restore the value
        // saved in initialFlag, so finish() then sees no change and does not restart MainActivity.
        boolean next = !ApplicationPreferences.getInstance().isStartWeekWithSunday();
        ApplicationPreferences.getInstance().setStartWeekWithSunday(next);
        refreshAllSettings();
    }

    private void onCreateAppointmentSettingsClicked(View view) {
        // The settings dialog is given an empty callback, so nothing on this screen is refreshed
        // afterwards.
        CreateAppointmentSettings.showSettingsDialog(this, () -> noOp());
    }

    private void onConfirmPatternClicked(View view) {
        // The dialog is pre-filled with the stored cancel-SMS confirm text, and onSmsTemplateSaved
        // saves the result.
        showTextSendSmsDialog(getString(R.string.note_reply_pattern), ApplicationPreferences.getInstance().getCancelSmsConfirmText(), this::onSmsTemplateSaved);
    }

    private void onCountryCodeClicked(View view) {
        showCountryCodePicker();
    }

    private void showConfirmPatternDialog(View view) {
        showTextSendSmsDialog(getString(R.string.note_confirm_pattern), getConfirmPattern(), this::onConfirmPatternSaved);
    }

    /**
     * The first parameter, despite its name, is the edited text, and the second is not used. The
     * text is added to the SMS history, saved on the last appointment record and shown in the row.
     */
    private void onConfirmPatternSaved(String view, String extra) {
        HistorySMSDBHelper.getInstance().addEntry(view);
        saveConfirmPattern(view);
        refreshConfirmPatternText();
    }

    /**
     * The enabled flag is stored first, then the notification is shown when checked or cancelled
     * when unchecked.
     */
    private void onNotificationsToggled(CompoundButton buttonView, boolean isChecked) {
        NotificationUtil.setNotificationEnabled(isChecked);
        if (isChecked) {
            NotificationUtil.showNotification(SettingsActivity.this);
        } else {
            NotificationUtil.cancelNotification(SettingsActivity.this);
        }
    }

    /**
     * Runs from a posted message after refreshAllSettings. It only ever unchecks the switch and
     * never checks it.
     */
    private void syncNotificationSwitch() {
        if (!NotificationUtil.isNotificationEnabled()) {
            notificationsSwitch.setChecked(false);
        }
    }

    /**
     * The old pattern is read before saving so the comparison sees the previous value. With "A"
     * stored and "B" entered, and at least one appointment, the user is asked whether to apply "B"
     * to existing appointments as kind 1. A blank or unchanged text skips that question.
     */
    private void onReminderBeforeSaved(String view, String extra) {
        String oldPattern = getReminderBeforePattern();
        HistorySMSDBHelper.getInstance().addEntry(view);
        saveReminderBeforePattern(view);
        refreshReminderBeforeText();

        if (!Utils.isBlank(view) && !view.equals(oldPattern) && hasFutureAppointments()) {
            showSendToExistingDialog(view, 1);
        }
    }

    /**
     * Same flow as the first reminder, but for the second pattern. The send-to-existing prompt
     * uses kind 2.
     */
    private void onReminderBefore2Saved(String view, String extra) {
        String oldPattern = getReminderBefore2Pattern();
        HistorySMSDBHelper.getInstance().addEntry(view);
        saveReminderBefore2Pattern(view);
        refreshReminderBefore2Text();

        if (!Utils.isBlank(view) && !view.equals(oldPattern) && hasFutureAppointments()) {
            showSendToExistingDialog(view, 2);
        }
    }

    /**
     * True when the manager's appointment count is above zero. That count alone decides whether
     * the send-to-existing prompt is offered.
     */
    private boolean hasFutureAppointments() {
        return NewAppointmentsManager.Companion.getOrCreateInstance().countAppointments() > 0;
    }

    /**
     * Stores the edited text as the share text, adds it to the SMS history and refreshes the
     * template row.
     */
    private void onSmsTemplateConfirmed(String view, String extra) {
        ApplicationPreferences.getInstance().setShareText(view);
        HistorySMSDBHelper.getInstance().addEntry(view);
        refreshSmsTemplateText();
    }

    private void showReminderBeforeDialog(View view) {
        showTextSendSmsDialog(getString(R.string.note_reminder_before_pattern), getReminderBeforePattern(), this::onReminderBeforeSaved);
    }

    private void showReminderBefore2Dialog(View view) {
        showTextSendSmsDialog(getString(R.string.note_reminder_before_pattern_2), getReminderBefore2Pattern(), this::onReminderBefore2Saved);
    }

    /**
     * Stores the edited text as the cancel-SMS confirm text shown in the reply-pattern row and
     * adds it to the SMS history.
     */
    private void onSmsTemplateSaved(String view, String extra) {
        ApplicationPreferences.getInstance().setCancelSmsConfirmText(view);
        HistorySMSDBHelper.getInstance().addEntry(view);
        refreshReplyPatternText();
    }

    private void showSmsTemplateDialog(View view) {
        showTextSendSmsDialog(getString(R.string.note_sms_template), ApplicationPreferences.getInstance().getShareText(), this::onSmsTemplateConfirmed);
    }

    private void pickHeaderColor(View view) {
        TextColorDialog.INSTANCE.show(this, this::onHeaderColorPicked);
    }

    private void pickSecondaryColor(View view) {
        TextColorDialog.INSTANCE.show(this, this::onSecondaryColorPicked);
    }

    private void pickTertiaryColor(View view) {
        TextColorDialog.INSTANCE.show(this, this::onTertiaryColorPicked);
    }

    private void pickBackgroundColor(View view) {
        // The background picker uses showWithExtras with true, unlike the three text-color
        // pickers.
        TextColorDialog.INSTANCE.showWithExtras(this, true, this::applyBackgroundColor);
    }

    /**
     * The color is stored first and the preview reads it back from preferences, so the preview
     * always shows the stored value.
     */
    private Unit onHeaderColorPicked(String hex) {
        int color = Color.parseColor(hex);
        ApplicationPreferences.getInstance().setNoWorkingDayColor(color);
        ((TextView) findViewById(R.id.color_text_header)).setTextColor(ApplicationPreferences.getInstance().getNoWorkingDayColor());
        return null;
    }

    private Unit onSecondaryColorPicked(String hex) {
        int color = Color.parseColor(hex);
        ApplicationPreferences.getInstance().setMyHolidayColor(color);
        ((TextView) findViewById(R.id.color_text_mine)).setTextColor(ApplicationPreferences.getInstance().getMyHolidayColor());
        return null;
    }

    private Unit onTertiaryColorPicked(String hex) {
        int color = Color.parseColor(hex);
        ApplicationPreferences.getInstance().setOthersHolidayColor(color);
        ((TextView) findViewById(R.id.color_text_others)).setTextColor(ApplicationPreferences.getInstance().getOthersHolidayColor());
        return null;
    }

    /**
     * The picker opens on the current time, and the chosen date goes to confirmFutureDeletion for
     * a yes/no check.
     */
    private void showDatePicker(View view) {
        RDatePickerDialog datePickerFragment = new RDatePickerDialog();
        long now = System.currentTimeMillis();
        datePickerFragment.setTimeMillis(now);
        datePickerFragment.setCallback(this::confirmFutureDeletion);
        datePickerFragment.show(getSupportFragmentManager(), "RDatePickerDialog");
    }

    /**
     * The selected date is shown day-first in the confirmation text. Nothing is deleted unless the
     * user confirms.
     */
    private void confirmFutureDeletion(long dateSelectedTmp) {
        YesNoDialog.showMessage(SettingsActivity.this,
                getString(R.string.message_are_you_sure_you_want_to_delete_all_future_appointments_from_date_x, Utils.dayFirstDateFormat.format(new Date(dateSelectedTmp))),
                view -> deleteFutureAppointments(dateSelectedTmp, view));
    }

    /**
     * The progress dialog is shown before the bulk delete starts. The callback passed to the
     * manager hides it again and shows any message it receives.
     */
    private void deleteFutureAppointments(long dateSelected, View view1) {
        showProgress();
        NewAppointmentsManager.Companion.getOrCreateInstance().deleteAppointmentsFrom(dateSelected, this::onFutureUpdateError);
    }

    /**
     * Completion callback for the template update. It hides the progress dialog and shows a toast
     * only for a non-blank message.
     */
    private void onFutureUpdateFinished(String s) {
        hideProgress();
        if (!Utils.isBlank(s)) {
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null message shows no toast, and the progress dialog is hidden in every case.
     */
    private void onFutureUpdateError(String s) {
        if (s != null) {
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
        hideProgress();
    }

    /**
     * A signed-in user's appointments are only marked deleted, while otherwise they are removed
     * outright. Reminders are deleted in both cases, and the backup service is then started if
     * needed.
     */
    private static void onDeleteAllDataConfirmed(View view1) {
        if (RFirebaseAuth.Companion.getInstance().isSignedIn()) {
            AppointmentsDBHelper.getInstance().markAllAppointmentsDeleted();
        } else {
            AppointmentsDBHelper.getInstance().deleteAllAppointments();
        }
        RemindersDBHelper.getInstance().deleteAllReminders();
        StartBackupService.startIfNeeded();
    }

    /**
     * The current language is pre-selected through getLanguageIndex, the same index used for the
     * language row text.
     */
    private void showLanguageDialog(String[] languageLocales, String[] languagesArray, View view) {
        RadioItemsDialog.showRadioItemsSimple(this, getString(R.string.language),
                languagesArray,
                getLanguageIndex(),
                (dialog, which) -> {
                    onLanguageSelected(languageLocales, dialog, which);
                });
    }

    /**
     * RESTART_ACTIVITY is added to the result, and initialFlag is set to the inverse of the stored
     * week flag. finish() therefore always sees a mismatch and restarts MainActivity so the new
     * locale takes effect. The activity closes at once.
     */
    private void onLanguageSelected(String[] languageLocales, DialogInterface dialog, int which) {
        ApplicationPreferences.getInstance().setLocale(languageLocales[which]);
        if (dialog != null) {
            dialog.dismiss();
        }
        refreshAllSettings();
        resultIntent.putExtra("RESTART_ACTIVITY", true);
        initialFlag = !ApplicationPreferences.getInstance().isStartWeekWithSunday(); //Force flag change to reboot activity
        finish();
    }

    /**
     * The pre-selected item comes from converting the stored value with toWeekdayIndex, so the
     * stored value and the list index can differ.
     */
    private void showSlotDurationDialog(View view1) {
        RadioItemsDialog.showRadioItemsSimple(SettingsActivity.this,
                getString(R.string.time_slot),
                getResources().getStringArray(R.array.array_week_days_short),
                ApplicationPreferences.getInstance().toWeekdayIndex(ApplicationPreferences.getInstance().getAppDifferenceFormat()),
                (dialog, which) -> {
                    onSlotDurationSelected(dialog, which);
                });
    }

    /**
     * The list position is converted with mapWeekPosition before it is stored. refreshAllSettings
     * converts it back with toWeekdayIndex to pick the label.
     */
    private void onSlotDurationSelected(DialogInterface dialog, int which) {
        int mappedWeekPosition = ApplicationPreferences.getInstance().mapWeekPosition(which);
        ApplicationPreferences.getInstance().setAppDifferenceFormat(mappedWeekPosition);
        if (dialog != null) {
            dialog.dismiss();
        }
        refreshAllSettings();
    }

    /**
     * Every text row uses this helper with a new, empty Appointment and the given title, text and
     * save callback.
     */
    private void showTextSendSmsDialog(String title, String text, CreateTextSendSMSDialog.CreateTextInterface callback) {
        CreateTextSendSMSDialog.showSms(this, null, new Appointment(), text, title, getString(R.string.ok), getString(R.string.cancel), true, callback);
    }

    /**
     * The four options encode two flags. Index 0 is first month with 24-hour, 1 is first month
     * with 12-hour, 2 is not first month with 24-hour, and 3 is not first month with 12-hour.
     */
    private void showReminderModeDialog(View view1) {
        DialogInterface.OnClickListener listener = (dialog, which) -> applyDisplayOptions(dialog, which);
        int currentSelection;
        if (ApplicationPreferences.getInstance().isFirstMonth()) {
            currentSelection = ApplicationPreferences.getInstance().is24HourFormat() ? 0 : 1;
        } else {
            currentSelection = ApplicationPreferences.getInstance().is24HourFormat() ? 2 : 3;
        }
        RadioItemsDialog.showRadioItemsSimple(this, getString(R.string.display_options), getResources().getStringArray(R.array.reminder_mode), currentSelection, listener);
    }

    /**
     * This is the inverse of the index encoding. An even index means 24-hour, and an index below 2
     * means first month, so index 3 stores 12-hour and not first month. REFRESH_ALL tells the
     * caller to refresh.
     */
    private void applyDisplayOptions(DialogInterface dialog, int which) {
        ApplicationPreferences.getInstance().set24HourFormat(which % 2 == 0);
        ApplicationPreferences.getInstance().setFirstMonth(which < 2);

        if (dialog != null) {
            dialog.dismiss();
        }
        refreshAllSettings();
        resultIntent.putExtra("REFRESH_ALL", true);
    }

    private void showSmsAppDialog() {
        String[] items = new String[2];
        items[0] = getString(R.string.sms_app_sms);
        items[1] = getString(R.string.sms_app_whatsapp);
        String current = ApplicationPreferences.getInstance().getReminderMethod();
        // Index 1 is WhatsApp, and any other stored method pre-selects SMS at index 0.
        int currentSelection = "whatsapp".equals(current) ? 1 : 0;
        RadioItemsDialog.showRadioItemsSimple(this, getString(R.string.settings_app_to_send_sms), items, currentSelection, (dialog, which) -> onSmsAppSelected(dialog, which));
    }

    /**
     * Labels and values are built in the same order, so a list index picks the matching stored
     * value.
     */
    private void showPlanDialog() {
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<String> values = new java.util.ArrayList<>();
        labels.add(getString(R.string.whatsapp_plan_auto));
        values.add("auto");
        labels.add(getString(R.string.whatsapp_plan_standard));
        values.add("standard");
        labels.add(getString(R.string.whatsapp_plan_business));
        values.add("business");

        String[] items = labels.toArray(new String[0]);
        String current = ApplicationPreferences.getInstance().getPreferredWhatsAppPackage();
        int currentSelection = values.indexOf(current);
        // A stored value that is unknown or null is not in the list, so indexOf returns -1 and
        // "auto" at index 0 is pre-selected.
        if (currentSelection < 0) currentSelection = 0;

        RadioItemsDialog.showRadioItemsSimple(this,
                getString(R.string.whatsapp_plan),
                items,
                currentSelection,
                (dialog, which) -> onPlanSelected(values, dialog, which));
    }

    private void onPlanSelected(java.util.List<String> values, DialogInterface dialog, int which) {
        // Only indexes inside the list are stored, and the dialog is dismissed either way.
        if (which >= 0 && which < values.size()) {
            String value = values.get(which);
            ApplicationPreferences.getInstance().setPreferredWhatsAppPackage(value);
            refreshPlanText();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onSmsAppSelected(DialogInterface dialog, int which) {
        // Any index other than 1 stores "sms".
        String method = which == 1 ? "whatsapp" : "sms";
        ApplicationPreferences.getInstance().setReminderMethod(method);
        refreshSmsAppText();
        if (dialog != null) dialog.dismiss();
    }

    private void showThemeDialog() {
        String[] items = new String[3];
        items[0] = getString(R.string.theme_follow_system);
        items[1] = getString(R.string.theme_light);
        items[2] = getString(R.string.theme_dark);

        // A null theme pre-selects index 0. Otherwise the theme's value is the index, so the item
        // order must match those values.
        int currentSelection = 0;
        Theme theme = ApplicationPreferences.getInstance().getTheme();
        if (theme != null) {
            currentSelection = theme.getValue();
        }

        RadioItemsDialog.showRadioItemsSimple(this, getString(R.string.theme), items, currentSelection, (dialog, which) -> onThemeSelected(dialog, which));
    }

    /**
     * The theme is converted from the list index, stored and applied at once. themeChanged makes
     * finish() restart MainActivity.
     */
    private void onThemeSelected(DialogInterface dialog, int which) {
        Theme theme = ApplicationPreferences.getInstance().themeFromCode(which);
        ApplicationPreferences.getInstance().setTheme(theme);
        refreshThemeText();
        ThemeManager.Companion.getInstance().applyTheme(theme);
        themeChanged = true;
    }

    /**
     * Applies the new pattern to stored appointments. The clicked view is not needed.
     */
    private void onSendToExistingClicked(String view, int kind, View view1) {
        updateFutureAppointmentsTemplate(view, kind);
    }

    private static void onPersonsClicked(View v) {
        PersonsDBHelper.getInstance().deleteAll();
    }

    /**
     * Static because it uses only the clicked view's context for the dialog and its message.
     * Persons are deleted only after a yes.
     */
    private static void onPersonsMenuClicked(View view) {
        final View.OnClickListener listener = SettingsActivity::onPersonsClicked;
        YesNoDialog.showMessage(view.getContext(), view.getContext().getString(R.string.message_are_you_sure_delete_all_persons), listener);
    }

    /**
     * Reloads the row from the stored country code instead of using the value passed in.
     */
    private void onCountryCodePicked(String code) {
        refreshSignatureText();
    }

    /**
     * Stores whether all clients are shown and does nothing else.
     */
    private static void onReminderSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        ApplicationPreferences.getInstance().setShowAllClients(isChecked);
    }

    private static void noOp() { /* Nothing to do */ }

    /**
     * Called when the progress dialog is cancelled. It closes the screen through the overridden
     * finish().
     */
    private void cancel() {
        finish();
    }

    // Refresh methods.

    private void refreshAllSettings() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, ApplicationPreferences.getInstance().getScheduleHourFrom());
        if (ApplicationPreferences.getInstance().is24HourFormat()) {
            timeFormat24h.format(calendar.getTime());
        } else {
            timeFormat12h.format(calendar.getTime());
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, ApplicationPreferences.getInstance().getScheduleHourTo());
        if (ApplicationPreferences.getInstance().is24HourFormat()) {
            timeFormat24h.format(calendar.getTime());
        } else {
            timeFormat12h.format(calendar.getTime());
        }

        // Shows yes or no for the week-start flag that the status row toggles.
        statusText.setText(ApplicationPreferences.getInstance().isStartWeekWithSunday() ? R.string.yes : R.string.no);
        String[] displayOptions = getResources().getStringArray(R.array.reminder_mode);
        // Uses the same four-option index encoding as showReminderModeDialog.
        if (ApplicationPreferences.getInstance().isFirstMonth()) {
            reminderModeText.setText(ApplicationPreferences.getInstance().is24HourFormat() ? displayOptions[0] : displayOptions[1]);
        } else {
            reminderModeText.setText(ApplicationPreferences.getInstance().is24HourFormat() ? displayOptions[2] : displayOptions[3]);
        }

        // Posted so it runs after the current message on the main thread, not while the layout is
        // being set up.
        notificationsSwitch.post(this::syncNotificationSwitch);
        reminderSwitch.setChecked(ApplicationPreferences.getInstance().isShowAllClients());
        // The show-all-clients value is applied now and again in a posted message after the
        // current pass.
        reminderSwitch.post(this::refreshReminderSwitch);

        final String[] weeks = getResources().getStringArray(R.array.array_week_days_short);
        ((TextView) findViewById(R.id.hours_slot_text)).setText(weeks[ApplicationPreferences.getInstance().toWeekdayIndex(ApplicationPreferences.getInstance().getAppDifferenceFormat())]);

        // Uses the same index as the language dialog, so both show the same language.
        final String[] languages = getResources().getStringArray(R.array.array_languages_names);
        languageText.setText(languages[getLanguageIndex()]);

        refreshSmsAppText();
        refreshPlanText();
        refreshSignatureText();
    }

    /**
     * Shows the second reminder row only when two reminders are allowed, and skips the step when
     * the layout has no such row.
     */
    private void refreshTimeSlotVisibility() {
        View layout = findViewById(R.id.note_reminder_before_pattern_2_layout);
        if (layout != null)
            layout.setVisibility(ApplicationPreferences.getInstance().isAllowTwoReminders() ? View.VISIBLE : View.GONE);
    }


    /**
     * Posted from refreshAllSettings, and sets the switch again from the stored value.
     */
    private void refreshReminderSwitch() {
        reminderSwitch.setChecked(ApplicationPreferences.getInstance().isShowAllClients());
    }

    // Additional methods.

    private String getConfirmPattern() {
        // A blank pattern on the last appointment falls back to the default confirm text.
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        String fromLast = lastAppointment.getSMSConfirmTextPattern();
        if (!Utils.isBlank(fromLast)) return fromLast;

        return getString(R.string.confirm_text_default_settings);
    }

    /**
     * The progress dialog is shown before the update, and onFutureUpdateFinished hides it when the
     * update completes. If the call throws, the progress is hidden, the message is shown in a
     * toast and the exception is logged.
     */
    private void updateFutureAppointmentsTemplate(String view, int kind) {
        try {
            showProgress();
            NewAppointmentsManager.Companion.getOrCreateInstance().setReminderPattern(view, kind, this::onFutureUpdateFinished);
        } catch (Exception e) {
            hideProgress();
            Toast.makeText(SettingsActivity.this, getString(R.string.error_message_sorry) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            RLogger.logExceptionWithMessage(e, "Error updating future appointments SMS template from Settings");
        }
    }

    /**
     * Reads the last appointment record, changes only its confirm pattern and saves it back. The
     * two reminder savers below follow the same read-change-save steps.
     */
    private void saveConfirmPattern(String view) {
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        lastAppointment.setSMSConfirmTextPattern(view);
        LastAppointmentDBHelper.getInstance().saveAppointment(lastAppointment);
    }

    private void saveReminderBeforePattern(String view) {
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        lastAppointment.setSMSReminderBeforeTextPattern(view);
        LastAppointmentDBHelper.getInstance().saveAppointment(lastAppointment);
    }

    private void saveReminderBefore2Pattern(String view) {
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        lastAppointment.setSMSReminderBeforeTextPattern2(view);
        LastAppointmentDBHelper.getInstance().saveAppointment(lastAppointment);
    }

    /**
     * Only the second listener runs the update for the given kind, and null is passed as the other
     * action.
     */
    private void showSendToExistingDialog(String view, int kind) {
        YesNoDialog.showWithTwoActions(
                this,
                getString(R.string.dialog_send_to_existing_title),
                getString(R.string.dialog_send_to_existing_description),
                getString(R.string.dialog_send_to_existing_negative),
                getString(R.string.dialog_send_to_existing_positive),
                v -> onSendToExistingClicked(view, kind, v),
                null
        );
    }

    /**
     * Scans the locale codes for the stored language and remembers where "en" sits as a fallback.
     * With locales "en","es", a stored "es" gives 1 and a stored "fr" gives 0. The loop stops at
     * the first match, so a later "en" is not needed once a match is found.
     */
    private int getLanguageIndex() {
        final String[] locales = getResources().getStringArray(R.array.array_language_locales);
        Locale locale = ApplicationPreferences.getInstance().getLocale();
        RLogger.logVerbose("currentLocale: " + locale.getLanguage());
        RLogger.logVerbose("defaultLocale: " + Locale.getDefault().getLanguage());
        int index = -1;
        int defaultIndex = -1;
        for (int i = 0; i < locales.length; i++) {
            if (locales[i].equals("en")) {
                defaultIndex = i;
            }
            if (locales[i].equals(locale.getLanguage())) {
                index = i;
                break;
            }
        }
        return index == -1 ? defaultIndex : index;
    }

    /**
     * A blank first-reminder pattern falls back to the default reminder text.
     */
    private String getReminderBeforePattern() {
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        String fromLast = lastAppointment.getSMSReminderBeforeTextPattern();
        if (!Utils.isBlank(fromLast)) return fromLast;

        return getString(R.string.reminder_text_default_settings);
    }

    /**
     * The second reminder falls back to the same default text as the first.
     */
    private String getReminderBefore2Pattern() {
        Appointment lastAppointment = LastAppointmentDBHelper.getInstance().getLastAppointment();
        String fromLast = lastAppointment.getSMSReminderBeforeTextPattern2();
        if (!Utils.isBlank(fromLast)) return fromLast;

        return getString(R.string.reminder_text_default_settings);
    }

    /**
     * A blank pattern shows the none string instead of an empty row.
     */
    private void refreshConfirmPatternText() {
        String pattern = getConfirmPattern();
        confirmPatternText.setText(Utils.isBlank(pattern) ? getString(R.string.none) : pattern);
    }

    private void refreshReminderBeforeText() {
        String pattern = getReminderBeforePattern();
        reminderBeforeText.setText(Utils.isBlank(pattern) ? getString(R.string.none) : pattern);
    }

    private void refreshReminderBefore2Text() {
        // The second reminder row may be missing, so the refresh returns without writing when the
        // field is null.
        if (reminderBefore2Text == null) return;
        String pattern = getReminderBefore2Pattern();
        reminderBefore2Text.setText(Utils.isBlank(pattern) ? getString(R.string.none) : pattern);
    }

    private void refreshSmsTemplateText() {
        String pattern = ApplicationPreferences.getInstance().getShareText();
        smsTemplateText.setText(Utils.isBlank(pattern) ? getString(R.string.none) : pattern);
    }

    /**
     * The reply row shows the stored cancel-SMS confirm text, or the none string when it is blank.
     */
    private void refreshReplyPatternText() {
        String pattern = ApplicationPreferences.getInstance().getCancelSmsConfirmText();
        replyPatternText.setText(Utils.isBlank(pattern) ? getString(R.string.none) : pattern);
    }

    /**
     * The preview text is white on a dark color and uses the fixed color parsed below otherwise.
     * The background drawable is tinted with the stored color.
     */
    private void refreshBackgroundColorPreview() {
        TextView preview = findViewById(R.id.settings_background_color_preview);
        int color = ApplicationPreferences.getInstance().getAppointmentsCountColor();
        boolean dark = Utils.isDarkColor(color);
        if (dark) {
            preview.setTextColor(Color.WHITE);
        } else {
            preview.setTextColor(Color.parseColor("#424242"));
        }
        preview.getBackground().setTint(color);
    }

    private void showCountryCodePicker() {
        // When a country is picked, onCountryCodePicked rereads the stored code.
        CountryCodePickerHelper.showCountryPicker(this, this::onCountryCodePicked);
    }

    private void refreshSignatureText() {
        String code = ApplicationPreferences.getInstance().getCountryCode();
        // A null or empty code shows the none string. Otherwise the code is shown in upper case
        // using the default locale.
        if (code == null || code.isEmpty()) {
            countryCodeText.setText(R.string.none);
        } else {
            countryCodeText.setText(code.toUpperCase());
        }
    }

    @Override
    public void showProgress() {
        // Every caller shows the same please-wait message.
        showProgressMessage(getString(R.string.message_please_wait));
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * Any Throwable from setting the message or showing the dialog is logged rather than passed
     * up.
     */
    private void showProgressMessage(String msg) {
        try {
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Throwable t) {
            RLogger.logExceptionWithMessage(t, "Exception in CloudBackupActivity in showProgressBar");
        }
    }

    /**
     * Every menu item, up navigation included, closes the screen through the overridden finish().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Close the activity and return.
        finish();
        return true;
    }

    /**
     * Back is sent through finish() so the restart check and the activity result also apply.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // The settings profile is posted before the restart check. It therefore runs on every way
        // of leaving the screen.
        RCloudFirebase.Companion.getInstance().postSettingsProfileIfNeeded();
        // Restarts when the week-start flag differs from initialFlag or the theme changed. The
        // three flags clear the back stack and start MainActivity as a new task.
        if (initialFlag != ApplicationPreferences.getInstance().isStartWeekWithSunday() || themeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // The result is set before super.finish(), which is what sends it to the caller.
        setResult(123, resultIntent);
        super.finish();
    }

    private void applyCategoryVisibility() {
        // Category 0 returns at once and leaves every row and header visible.
        if (category == 0)
            return;

        // The group names do not match their rows: groupColors holds the SMS rows and is titled
        // customization, and groupAgenda holds the theme, language and color rows. Use the
        // contents, not the names.
        final int[] groupGeneral = {
                R.id.reminder_mode_button,
                R.id.status_button,
                R.id.hours_slot,
                R.id.days_design_layout,
                R.id.notes_reminder_switch,
                R.id.reminder_switch,
                R.id.reminder_mode_divider,
                R.id.status_divider,
                R.id.hours_slot_divider,
                R.id.days_design_divider,
                R.id.notes_reminder_divider,
                R.id.reminder_switch_divider
        };

        final int[] groupAgenda = {
                R.id.theme_button,
                R.id.language_button,
                R.id.settings_color_header,
                R.id.settings_color_mine,
                R.id.settings_color_others,
                R.id.settings_color_background,
                R.id.theme_divider,
                R.id.language_divider,
                R.id.settings_color_header_divider,
                R.id.settings_color_mine_divider,
                R.id.settings_color_others_divider,
                R.id.settings_color_background_divider
        };

        final int[] groupColors = {
                R.id.sms_app_button,
                R.id.plan_button,
                R.id.country_code_pattern_layout,
                R.id.sms_banner_toggle_layout,
                R.id.note_reminder_before_pattern_layout,
                R.id.note_reminder_before_pattern_2_layout,
                R.id.send_confirm_pattern_layout,
                R.id.send_reply_pattern_layout,
                R.id.note_sms_template_layout,
                R.id.sms_app_divider,
                R.id.plan_divider,
                R.id.country_code_pattern_divider,
                R.id.sms_banner_toggle_divider,
                R.id.note_reminder_before_pattern_divider,
                R.id.note_reminder_before_pattern_2_divider,
                R.id.send_confirm_pattern_divider,
                R.id.send_reply_pattern_divider,
                R.id.note_sms_template_divider
        };

        final int[] groupData = {
                R.id.settings_create_appointment,
                R.id.settings_create_appointment_divider
        };

        // These are the category headers. They are hidden for every filtered category and never
        // shown again.
        final int[] groupAPI = {
                R.id.category_header_2,
                R.id.category_header_4,
                R.id.category_header_1,
                R.id.category_header_3
        };

        int[][] groups;
        int titleRes;

        // A category outside 1 to 4 returns here before anything is hidden or retitled.
        switch (category) {
            case 1:
                groups = new int[][]{groupGeneral};
                titleRes = R.string.title_category_general;
                break;
            case 2:
                groups = new int[][]{groupAgenda};
                titleRes = R.string.title_category_agenda;
                break;
            case 3:
                groups = new int[][]{groupColors};
                titleRes = R.string.title_category_customization;
                break;
            case 4:
                groups = new int[][]{groupData};
                titleRes = R.string.title_category_data;
                break;
            default:
                return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        }

        // Every listed view is hidden first, and then only the chosen group is shown. Views
        // missing from the layout are skipped.
        int[][] allGroups = {groupGeneral, groupAgenda, groupColors, groupData, groupAPI};
        for (int[] g : allGroups) {
            for (int id : g) {
                View v = findViewById(id);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        }
        for (int[] g : groups) {
            for (int id : g) {
                View v = findViewById(id);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
            }
        }
    }
}
