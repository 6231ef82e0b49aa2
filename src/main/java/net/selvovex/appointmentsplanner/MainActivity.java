/*
 * Runs the home screen. On creation it builds the toolbar, navigation drawer and home fragment,
 * asks for phone-state and notification permissions, and acts on the launching intent (send a
 * reminder SMS or WhatsApp message, dial, open groups, open a URL, create an appointment). A
 * background thread loads remote config. Its minimum version code is kept in preferences and can
 * raise a non-cancelable update dialog on the UI thread. Ad consent is gathered, and ads are
 * started at most once through an atomic flag. A static weak reference lets other code reach the
 * live instance and reload the home fragment's appointments; onDestroy clears that reference.
 */
package net.selvovex.appointmentsplanner;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.FormError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersManager;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerView;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.home.HomeFragment;
import net.selvovex.appointmentsplanner.onboarding.OnBoardingActivity;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.ShareWorkGroupActivity;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.GoogleMobileAdsConsentManager;
import net.selvovex.appointmentsplanner.utils.PermissionsUtil;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * Registered as a Firebase connection listener in setupViews and removed in onDestroy; both
 * sign-in and sign-out reload the home fragment's appointments.
 */
public class MainActivity extends BaseActivity implements RFirebaseAuth.FirebaseConnectionStatusChanged {

    private Toolbar                     toolbar;
    private View drawerLayout;
    private NavigationDrawerView        navigationDrawer;
    private ActionBarDrawerToggle       drawerToggle;
    private HomeFragment                homeFragment;
    /**
     * Lets initializeAds run its body once per activity instance, although both setupAdsConsent
     * and the consent-form callback may call it.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * Static so other classes can reach the current activity through getInstance; weak so a
     * destroyed activity can still be garbage collected. Set in setupViews and cleared in
     * onDestroy.
     */
    private static WeakReference<MainActivity> instanceRef;

    // Used when I want to refresh soon the Home Fragment
    private static boolean refreshRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place during the base class's
        // creation step.
        showBackArrow = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must follow setContentView, because setupViews looks up the toolbar and container by id
        // in the inflated layout.
        setupViews();

        // Phone-state access is requested only while preferences still ask for it and it is not
        // yet granted; 1133 is the request code handed back to the permission result callback.
        if (ApplicationPreferences.getInstance().shouldAskPhoneState() && !PermissionsUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            PermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1133);
        }

        // Intent actions run only on a fresh start. After a recreation such as a rotation,
        // savedInstanceState is non-null, and re-handling the same intent would send the SMS or
        // dial again.
        if (savedInstanceState == null){
            handleIntentActions();
        }
        RemindersManager.INSTANCE.rescheduleAllIfNeeded();

        // When launchIfFirstRun returns true, the cloud-sync info bar and the free-limit dialog
        // are both skipped for this start.
        if (!OnBoardingActivity.Companion.launchIfFirstRun(this)) {

            if (ApplicationPreferences.getInstance().isAutoBackup() && !ApplicationPreferences.getInstance().isCloudSyncInfoShown() && RFirebaseAuth.Companion.getInstance().isSignedIn()) {
                showInfoBar(v -> {
                });
            }

            // The limit dialog appears only for non-premium users who have reached the free limit
            // and have not hidden this info.
            if (!BillingUtils.isPremium() && !ApplicationPreferences.getInstance().isLimitInfoHidden() && BillingUtils.isFreeLimitReached()) {
                showLimitDialog();
            }
        }

        // Remote config is loaded off the main thread; its results arrive later through the task
        // listeners in fetchRemoteConfig and activateRemoteConfig.
        fetchRemoteConfigInBackground();
        requestNotificationPermission();
        setupAdsConsent();
    }

    private void setupViews() {
        drawerLayout = findViewById(R.id.baseWithDrawerContainerL);
        navigationDrawer = new NavigationDrawerView(this);
        toolbar = findViewById(R.id.toolbar);
        homeFragment = new HomeFragment();
        setSupportActionBar(toolbar);
        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and can clear the action bar items while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer.getDrawerLayout(), toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        navigationDrawer.setDrawerToggle(drawerToggle);
        // Paired with removeConnectionStatusListener in onDestroy, so the auth singleton does not
        // keep calling a destroyed activity.
        RFirebaseAuth.Companion.getInstance().addConnectionStatusListener(this);
        // Reassigned on every creation, so a recreated activity replaces the reference to the
        // earlier one.
        instanceRef = new WeakReference<>(this);
        // Each onCreate makes a new HomeFragment, and replace puts it into the container in place
        // of any fragment already there.
        showHomeFragment();
    }

    private void setupAdsConsent() {
        GoogleMobileAdsConsentManager manager = GoogleMobileAdsConsentManager.Companion.getInstance(getApplicationContext());
        // The consent callback may fire later. canRequestAds is therefore checked both right away,
        // which covers consent kept from an earlier session, and again in onConsentFormResult.
        manager.gatherConsent(this, formError -> onConsentFormResult(manager, formError));

        if (manager.canRequestAds()) {
            initializeAds();
        }
    }

    private void initializeAds() {
        // getAndSet returns the previous value: the first caller sees false and continues, and
        // every later caller returns here. The flag is set even for premium users, who skip
        // MobileAds.initialize.
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        if (!BillingUtils.isPremium()) {
            MobileAds.initialize(this, MainActivity::logInitializationStatus);
        }
    }

    private static void logInitializationStatus(InitializationStatus status) {
        RLogger.log("initializationStatus: " + status.toString());
    }

    private void fetchRemoteConfigInBackground() {
        new Thread(this::fetchRemoteConfig).start();
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); earlier versions
        // have nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (!hasNotificationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 apps may post notifications without a runtime grant, so the check
            // reports true.
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds before adding this one under the
        // tag "fragment".
        transaction.replace(R.id.fragmentContainer, fragment, "fragment");
        transaction.commit();
    }

    private void showHomeFragment() {
        showFragment(homeFragment);
    }

    private void showLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DefaultRoundDialog);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_layout_info, null, false);
        TextView titleTView = dialogView.findViewById(R.id.infoTitleTV);
        TextView infoTView = dialogView.findViewById(R.id.infoMessageTV);
        AppCompatImageView infoImgView = dialogView.findViewById(R.id.infoIV);
        Button infoGiveUpBView = dialogView.findViewById(R.id.infoGiveUpB);
        Button infoSubscribeBView = dialogView.findViewById(R.id.infoSubscribeB);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        infoTView.setText(null);
        infoTView.setVisibility(View.GONE);
        infoImgView.setVisibility(View.VISIBLE);
        // The title joins two strings with a blank line between them, and "20" is passed as the
        // format argument of the first string.
        titleTView.setText(getString(R.string.your_app_limit_have_reached, String.valueOf(20)) + "\n\n" + getString(R.string.keep_support));
        infoSubscribeBView.setText(getString(R.string.yes_text));
        infoSubscribeBView.setOnClickListener(view -> onShoppingInfoClicked(dialog, view));
        infoGiveUpBView.setText(getString(R.string.just_use_free));
        infoGiveUpBView.setOnClickListener(view -> dismissDialog(dialog, view));
        // Touches outside the dialog do not close it; only the two buttons dismiss it. cancelable
        // keeps its default, so Back can still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onShoppingInfoClicked(Dialog alertDialog, View view) {
        alertDialog.dismiss();
        // The limit dialog is dismissed before the shopping dialog opens, so the two are never
        // stacked.
        ShoppingDialog.showWithCancelListener(this, "MainActivityBlockInfo", MainActivity::onShoppingInfoDismissed);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onShoppingInfoDismissed(DialogInterface dialogInterface) {
    }

    private void onConsentFormResult(GoogleMobileAdsConsentManager consentManager, FormError formError) {
        // A form error is only logged. Ads may still start below if the consent state allows ad
        // requests.
        if (formError != null) {
            RLogger.log("consent form error: " + formError.getErrorCode() + " " + formError.getMessage());
        }

        if (consentManager.canRequestAds()) {
            initializeAds();
        }
    }

    /**
     * Called on the UI thread from onRemoteConfigActivated through runOnUiThread.
     */
    private void runVersionCheck() {
        showVersionUpdateDialog();
    }

    private void showVersionUpdateDialog() {
        // Any Throwable while building or showing the dialog is logged instead of crashing the
        // activity.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DefaultRoundDialog);
            View dialogView = getLayoutInflater().inflate(2131558525, null, false);
            ((TextView) dialogView.findViewById(R.id.infoTitleTV)).setText(getString(2131952491));
            ((TextView) dialogView.findViewById(R.id.infoMessageTV)).setText(getString(2131952492));
            // The dialog reuses the info-layout view ids of the limit dialog. Only this button
            // gets a listener, and it opens the store without dismissing the dialog.
            Button updateButton = dialogView.findViewById(R.id.infoSubscribeB);
            updateButton.setText(getString(2131952489));
            builder.setView(dialogView);
            // Non-cancelable on both the builder and the dialog, with outside touches disabled as
            // well, so neither Back nor a tap outside closes it.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            updateButton.setOnClickListener(view -> onUpdateClicked(view));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Error showing version update dialog");
        }
    }

    private void onUpdateClicked(View view) {
        Utils.openAppInStore(this);
    }

    private void fetchRemoteConfig() {
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The settings are built with no custom options, so the library's default fetch
            // interval applies.
            firebaseRemoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .build());

            Map<String, Object> remoteConfigDefaultValues = new HashMap<>();
            // The default for minim_version_code is the last stored value, not a fixed 0. If no
            // fetched value is available, getLong returns the previously known minimum.
            remoteConfigDefaultValues.put("minim_version_code", ApplicationPreferences.getInstance().getInt("LAST_MIN_VERSION_CODE", 0));
            remoteConfigDefaultValues.put("delete_my_data_url", "https://planner.example/delete-data-appointments.html");
            // fetchAndActivate starts only after setting the defaults completes. The completion
            // task is not checked, so fetching proceeds even if setting the defaults failed.
            firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaultValues)
                    .addOnCompleteListener(task -> activateRemoteConfig(firebaseRemoteConfig, task));
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Error in fetchRemoteConfig");
        }
    }

    private void activateRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig, Task task) {
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops and runs on the main thread.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task1 -> onRemoteConfigActivated(firebaseRemoteConfig, task1));
    }

    private void onRemoteConfigActivated(FirebaseRemoteConfig firebaseRemoteConfig, Task task) {
        try {
            // Read before the success check, so on a failed fetch this holds the default or
            // last-activated value, and it is not stored.
            long minimVersionCode = firebaseRemoteConfig.getLong("minim_version_code");
            if (task.isSuccessful()) {
                // The long config value is narrowed to int before it is stored.
                ApplicationPreferences.getInstance().putInt("LAST_MIN_VERSION_CODE", (int) minimVersionCode);
                ApplicationPreferences.getInstance().setDeleteDataUrl(firebaseRemoteConfig.getString("delete_my_data_url"));
            }

            // Ask for an update when the required minimum version code is above 127
            if (ApplicationPreferences.getInstance().getInt("LAST_MIN_VERSION_CODE", 0) > 127) {
                // The check reads the stored value, so a high minimum saved earlier still triggers
                // the dialog when the current fetch fails. With 130 stored the dialog shows; with
                // 127 it does not.
                runOnUiThread(this::runVersionCheck);
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Error in fetchRemoteConfig callback");
        }
    }

    public static MainActivity getInstance() {
        // Returns null when no activity has been created yet, after onDestroy, or once the
        // activity has been garbage collected.
        return instanceRef != null ? instanceRef.get() : null;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's restored open or closed state after creation.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null-checked because a configuration change could arrive before setupViews has created
        // the toggle.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawer, the auth listener and the billing helper that this activity set up
        // or used.
        navigationDrawer.destroy();
        RFirebaseAuth.Companion.getInstance().removeConnectionStatusListener(this);
        BillingUtils.release();

        // Clears the static reference so getInstance returns null once this activity is gone.
        if (instanceRef != null) {
            instanceRef.clear();
            instanceRef = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; it leaves the activity only when the drawer is already
        // closed.
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public static void setRefreshRequested(boolean refreshNeeded){
        // The flag is stored, and the refresh runs, only while a live activity exists; otherwise
        // the call does nothing.
        if (MainActivity.getInstance() != null) {
            MainActivity.refreshRequested = refreshNeeded;
            MainActivity.refreshHomeFragment();
        }
    }

    /**
     * Reaches the live activity through the weak reference and does nothing if there is no
     * activity or it has no home fragment yet.
     */
    public static void refreshHomeFragment(){
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            final HomeFragment homeFragment = mainActivity.homeFragment;
            if (homeFragment != null) {
                if (MainActivity.refreshRequested){
                    homeFragment.refreshAppointments();
                } else {
                    homeFragment.refreshAppointments();
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu actionBarMenu) {
        // Removes all action bar items while the drawer is open; the drawer toggle triggers this
        // again on close.
        if (navigationDrawer.isDrawerOpen()) {
            actionBarMenu.clear();
        }
        return super.onPrepareOptionsMenu(actionBarMenu);
    }

    @Override
    public void onUserSignedIn() {
        homeFragment.refreshAppointments();
    }

    @Override
    public void onUserSignedOut() {
        homeFragment.refreshAppointments();
    }

    public void updateTitle(){
        if (getSupportActionBar() != null) {
            // With at least one group, the title is the current group's name; with none, it is the
            // generic appointments label.
            if (ApplicationPreferences.getInstance().getMyGroups().size() > 0) {
                getSupportActionBar().setTitle(ApplicationPreferences.getInstance().getCurrentGroup().getName());
            } else {
                getSupportActionBar().setTitle(getString(R.string.appointments));
            }
        }
    }

    public void newAppointmentClicked(View view){
        // A category must be selected first. Otherwise a default Appointment is passed as the
        // "APPOINTMENT" extra. The view argument is unused, which lets handleIntentActions call
        // this with null.
        if (!ApplicationPreferences.getInstance().isCategorySelected()){
            InfoDialog.showMessage(this, getString(R.string.please_select_a_category));
        } else {
            Intent intent = new Intent(MainActivity.this, NewAppointmentActivity.class);
            intent.putExtra("APPOINTMENT", Appointment.createDefaultAppointment());
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Only request code 123 is handled. RESTART_ACTIVITY takes precedence and finishes
            // this activity; REFRESH_ALL only reloads appointments, and a null result does
            // nothing.
            switch(requestCode){
                case 123:
                    if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                        finish();
                    } else if (data != null && data.getBooleanExtra("REFRESH_ALL", false)) {
                        homeFragment.refreshAppointments();
                    }
                    break;
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "onActivityResult MainActivity");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntentActions reads getIntent; without it, the
        // activity would re-handle the intent that first launched it.
        setIntent(intent);
        handleIntentActions();
    }

    private void handleIntentActions(){
        if (getIntent() == null){
            RLogger.log("intentt  null");
            return;
        }

        RLogger.log("intentt checkForIntentActions " + getIntent().getIntExtra("NOTIFICATION_ID", 0) +
                ", " + getIntent().hasExtra("APPOINTMENT") + "," + getIntent().getAction());

        // An "APPOINTMENT" extra takes precedence; the group, URL and new-appointment branches are
        // checked only when it is absent.
        if (getIntent().hasExtra("APPOINTMENT")) {
            RLogger.log("intentt  has extra " + getIntent().getIntExtra("NOTIFICATION_ID", 0));
            Appointment appointment = getIntent().getParcelableExtra("APPOINTMENT");
            if ("ACTION_SEND_SMS_1".equals(getIntent().getAction())) {
                RLogger.log("intentt  has SMS1");
                boolean sent;
                // Channel order: the WhatsApp preference wins, then alternative SMS, then plain
                // SMS. Analytics is logged only on the two SMS paths.
                if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                    sent = Utils.sendWhatsAppMessage(this, appointment.getNumberConfidentialAware(), appointment.getSMSText());
                } else if (ApplicationPreferences.getInstance().isAlternativeSmsEnabled()) {
                    sent = Utils.sendAlternativeSms(this, appointment.getNumberConfidentialAware(), appointment.getSMSText());
                    AnalyticsManager.INSTANCE.logReminderSmsSentFromNotification();
                } else {
                    sent = Utils.sendSms(this, appointment.getNumberConfidentialAware(), appointment.getSMSText());
                    AnalyticsManager.INSTANCE.logReminderSmsSentFromNotification();
                }
                // The first reminder is marked shown, keyed by the appointment's start time, only
                // when the send call reports success.
                if (sent) {
                    RemindersDBHelper.getInstance().markReminderShown(appointment.getStartTime(), 1);
                }
            } else if ("ACTION_SEND_SMS_2".equals(getIntent().getAction())) {
                RLogger.log("intentt  has SMS2");
                boolean sent;
                if (ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                    sent = Utils.sendWhatsAppMessage(this, appointment.getNumberConfidentialAware(), appointment.getSMSText2());
                } else if (ApplicationPreferences.getInstance().isAlternativeSmsEnabled()) {
                    sent = Utils.sendAlternativeSms(this, appointment.getNumberConfidentialAware(), appointment.getSMSText2());
                    AnalyticsManager.INSTANCE.logReminderSmsSentFromNotification();
                } else {
                    sent = Utils.sendSms(this, appointment.getNumberConfidentialAware(), appointment.getSMSText2());
                    AnalyticsManager.INSTANCE.logReminderSmsSentFromNotification();
                }
                if (sent) {
                    // Same as the first action, but with the second SMS text and reminder index 2.
                    RemindersDBHelper.getInstance().markReminderShown(appointment.getStartTime(), 2);
                }
            } else if ("ACTION_CALL".equals(getIntent().getAction())) {
                RLogger.log("intentt  has CALL");
                Utils.dialNumber(this, appointment.getNumberConfidentialAware());
            } else if ("ACTION_SEND_EMPTY_SMS".equals(getIntent().getAction())) {
                RLogger.log("intentt  has EMpty SMS");
                // Opens an SMS intent with an empty body for the appointment's number.
                Utils.sendSmsIntent(this, appointment.getNumberConfidentialAware(), "");
            }

            // The notification is cancelled after any action on an appointment intent, including
            // unrecognized actions, whenever the intent carries a NOTIFICATION_ID.
            if (getIntent().hasExtra("NOTIFICATION_ID")){
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
            }
        }
        else if ("ACTION_OPEN_GROUPS".equals(getIntent().getAction()) || getIntent().hasExtra("ACTION_OPEN_GROUPS")){
            // Each of these three branches triggers on either the intent action or an extra of the
            // same name.
            Intent intent = new Intent(this, ShareWorkGroupActivity.class);
            startActivity(intent);
        }
        else if ("ACTION_OPEN_URL".equals(getIntent().getAction()) || getIntent().hasExtra("ACTION_OPEN_URL")){
            // The URI comes from the intent's data field, not from an extra.
            Utils.openUri(this, getIntent().getData());
        }
        else if ("ACTION_CREATE_NEW_APPOINT".equals(getIntent().getAction())|| getIntent().hasExtra("ACTION_CREATE_NEW_APPOINT")){
            // Goes through the same category check as the on-screen button.
            newAppointmentClicked(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (homeFragment != null) {
            homeFragment.refreshAppointments();
        }

        // Refresh if it was requested.
        MainActivity.refreshHomeFragment();

        // Purchases are refreshed on every resume, so premium checks read current data.
        BillingUtils.refreshPurchases();
    }
}
