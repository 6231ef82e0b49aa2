/*
 * Runs the cloud backup screen. It shows either a signed-in or a signed-out layout. From there the
 * user can toggle autobackup and Wi-Fi-only upload, start a manual backup, restore appointments
 * from the cloud copy, or delete that copy. Settings live in the BackupSettings singleton, remote
 * operations report through FirebaseBackupManager callbacks, and manual backups run in
 * StartBackupService, which answers through the BackupCallback methods implemented here. The list
 * fetched by loadAppointments is kept in a field, and a restore later writes it into the local
 * repository and cache. One ProgressDialog, built in initViews, is shared by every operation, and
 * the backupInProgress flag gates both backup and restore.
 */
package net.selvovex.appointmentsplanner.drive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.database.AppointmentCache;
import net.selvovex.appointmentsplanner.database.AppointmentRepository;
import net.selvovex.appointmentsplanner.dialogs.ConfirmDialogs;
import net.selvovex.appointmentsplanner.dialogs.MessageDialogs;
import net.selvovex.appointmentsplanner.dialogs.PremiumDialogs;
import net.selvovex.appointmentsplanner.dialogs.ProgressDialogs;
import net.selvovex.appointmentsplanner.dialogs.RestoreDialogs;
import net.selvovex.appointmentsplanner.firebase.FirebaseBackupManager;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.utils.AppLog;
import net.selvovex.appointmentsplanner.utils.AppUtils;
import net.selvovex.appointmentsplanner.utils.BackupSettings;

/**
 * Registers itself with StartBackupService when a manual backup starts, and drops that
 * registration in onDestroy.
 */
public class CloudBackupActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener, StartBackupService.BackupCallback {

    private View backgroundLayout;
    private View notLoggedLayout;
    private View loggedLayout;
    private Button loginButton;
    private View autobackupLayout;
    private TextView autobackupValueView;
    private View uploadWifiOnlyLayout;
    private TextView uploadWifiOnlyValueView;
    private View lastBackupLayout;
    private TextView lastBackupValueView;
    private Button disconnectButton;
    private ImageView syncImageView;
    private View restoreBackupLayout;
    private TextView restoreValueView;
    /**
     * Set when the sync animation starts and cleared only by stopSyncAnimation. While it is true,
     * tryBackup and confirmRestore refuse to proceed.
     */
    private boolean backupInProgress;
    /**
     * Built once in initViews and reused for every wait message, so it must exist before any
     * method shows or hides progress.
     */
    protected ProgressDialog progressDialog;
    /**
     * Remote appointments from the last successful loadAppointments. It is null before the first
     * load and after stopBackupService. Restore reads from it, and the restore row shows its size,
     * with null shown as 0.
     */
    private List<Appointment> appointments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_backup);
        // initViews also runs the first sign-in check and remote load, so the layout has to be set
        // before it.
        initViews();
    }

    private void showLoggedLayout() {
        notLoggedLayout.setVisibility(View.GONE);
        loggedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the progress dialog itself, so callers that end here do not need to hide it first.
     */
    private void showNetworkError() {
        hideProgressDialog();
        Snackbar.make(backgroundLayout, getString(R.string.network_error), Snackbar.LENGTH_LONG).show();
    }

    private void showWaitDialog() {
        showProgress(getString(R.string.please_wait_three_dots));
    }

    private void hideProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * The checks run in this order, so an empty local repository wins over a running backup: with
     * zero local appointments the user sees the nothing-to-back-up message even while a backup is
     * in flight. Only when both checks pass is the service registered and started.
     */
    private void tryBackup() {
        if (AppointmentRepository.getInstance().getAppointmentsCount() == 0)
            onNoAppointmentsToBackup();
        else if (backupInProgress)
            onBackupAlreadyRunning();
        else
            startBackup();
    }

    /**
     * Flips the stored flag, then reads it back for the analytics label, so the event records the
     * new state, for example "Autobackup: true" after enabling. The Wi-Fi-only row is then shown
     * or hidden to match.
     */
    private void toggleAutobackup() {
        BackupSettings.getInstance().setAutobackupEnabled(!BackupSettings.getInstance().isAutobackupEnabled());
        sendAnalyticsEvent("Cloud Backup", "Autobackup: " + BackupSettings.getInstance().isAutobackupEnabled());
        updateAutobackupView();
    }

    /**
     * The dialog becomes non-cancelable only after the user confirms, so a back press cannot
     * finish the activity in mid-removal. Each callback branch makes it cancelable again before
     * dismissing. On success the remote list is reloaded so the restore row reflects what remains.
     */
    private void confirmRemoveBackup() {
        ConfirmDialogs.show(this, getString(R.string.are_you_sure_remove_appointments_from_backup), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressDialog.setCancelable(false);
                showProgress(getString(R.string.please_wait_appointments_removing));
                FirebaseBackupManager.getInstance().removeBackup(new FirebaseBackupManager.OperationCallback() {
                    @Override
                    public void onNetworkError() {
                        progressDialog.setCancelable(true);
                        hideProgressDialog();
                        showNetworkError();
                    }

                    @Override
                    public void onError(String message) {
                        progressDialog.setCancelable(true);
                        hideProgressDialog();
                        Toast.makeText(CloudBackupActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        progressDialog.setCancelable(true);
                        hideProgressDialog();
                        loadAppointments();
                    }
                });
            }
        });
    }

    /**
     * Refuses when no remote list has loaded (null), when it is empty, or while a backup runs.
     * Otherwise RestoreDialogs is given the appointment count and asks whether to also add the
     * appointments to the calendar.
     */
    private void confirmRestore() {
        if (appointments == null || appointments.size() == 0)
            MessageDialogs.show(this, getString(R.string.no_appointments_to_restore));
        else if (backupInProgress)
            MessageDialogs.show(this, getString(R.string.wait_to_finish_backup));
        else
            RestoreDialogs.show(this, appointments.size(), new RestoreDialogs.RestoreChoiceListener() {
                @Override
                public void onRestoreConfirmed(boolean addToCalendar) {
                    restoreAppointments(addToCalendar);
                }

                @Override
                public void onCancelled() {

                }
            });
    }

    /**
     * The callback is registered before startService so it is already in place when the service
     * reports back.
     */
    private void startBackup() {
        startSyncAnimation();
        StartBackupService.registerCallback(this);
        startService(new Intent(this, StartBackupService.class));
    }

    /**
     * Sets the in-progress flag together with the spinner, so the two always start and stop as a
     * pair. The image turns 0 to 360 degrees about its own centre (pivot 0.5, 0.5), one turn per
     * 1000 ms at a linear rate, restarting without end until clearAnimation.
     */
    private void startSyncAnimation() {
        backupInProgress = true;
        Animation rotate = null;
        rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);


        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        syncImageView.startAnimation(rotate);
    }

    private void stopSyncAnimation() {
        backupInProgress = false;
        syncImageView.clearAnimation();
    }

    /**
     * Removes the service registration and forgets the remote list. It is called from onDestroy,
     * so a destroyed activity does not stay registered.
     */
    private void stopBackupService() {
        StartBackupService.unregisterCallback(this);
        appointments = null;
    }

    /**
     * Any Throwable from setting the message or showing the dialog is logged and swallowed, so the
     * caller carries on even if no dialog appeared.
     */
    private void showProgress(String message) {
        try {

            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Throwable ex) {
            AppLog.logException(ex, "Exception in CloudBackupActivity in showProgressBar");
        }

    }

    /**
     * Failures in tracking are logged and swallowed, so analytics cannot interrupt the click that
     * triggered them.
     */
    private void sendAnalyticsEvent(String category, String action) {
        try {
            ((MainApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        } catch (Throwable ex) {
            AppLog.logException(ex, "sendToAnalytics in NewAppointmentActivity");
        }
    }

    /**
     * The dialog is made non-cancelable before the worker thread starts, and showRestoreResult
     * makes it cancelable again on the UI thread. The thread first requests holidays, then inserts
     * each appointment into the repository, the cache and, if asked, the calendar.
     */
    private void restoreAppointments(final boolean addToCalendar) {
        progressDialog.setCancelable(false);
        showProgress(getString(R.string.please_wait_appointments_restoring));
        // Captures the list reference now, so the thread keeps its own reference even if the field
        // is later set to null, as stopBackupService does.
        final List<Appointment> toRestore = appointments;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holidays are requested before any appointment is written. Failures from this
                    // request, whether thrown or reported to its callbacks, are discarded, so the
                    // appointment restore goes ahead regardless.
                    FirebaseBackupManager.getInstance().loadHolidays(new FirebaseBackupManager.OperationCallback<List<HolidayItem>>() {
                        @Override
                        public void onNetworkError() {

                        }

                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onSuccess(List<HolidayItem> result) {
                            try {
                                BackupSettings.getInstance().setHolidays(result);
                            } catch (Throwable ex) {
                            }
                        }
                    });
                } catch (Throwable ex) {

                }
                // autobackup is paused while the restored appointments are written
                final boolean autobackupEnabled = BackupSettings.getInstance().isAutobackupEnabled();
                try {
                    BackupSettings.getInstance().setAutobackupEnabled(false);
                    int restored = 0;
                    for (Appointment a : toRestore) {
                        // Each appointment gets its own try, so one failed insert is logged and
                        // skipped while the rest still go in; the count shown afterwards is how
                        // many succeeded.
                        try {
                            AppointmentRepository.getInstance().insert(a);
                            AppointmentCache.getInstance().add(a);
                            if (addToCalendar)
                                AppUtils.addToCalendar(a, false);
                            restored++;
                        } catch (Throwable ex) {
                            AppLog.logException(ex, "restoreAppointmentes");
                        }
                    }
                    // Reports the count of successful inserts. For example, if 5 appointments are
                    // loaded and 1 insert throws, the toast shows 4.
                    showRestoreResult(restored);
                } catch (Throwable ex) {
                    // Reached for errors outside the per-appointment try, such as one thrown while
                    // turning autobackup off. Passing -1 to showRestoreResult selects its error
                    // text instead of a count.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CloudBackupActivity.this, getString(R.string.error_restoring_appointments), Toast.LENGTH_LONG).show();
                        }
                    });
                    showRestoreResult(-1);
                    AppLog.logException(ex, "loadRestoreTextView onSuccessBackupLoad CloudBackupActivity");
                }

                // Runs after both the success path and the failure path, because each catch block
                // completes normally. The autobackup setting is therefore always put back.
                BackupSettings.getInstance().setAutobackupEnabled(autobackupEnabled);
            }
        }).start();
    }


    /**
     * Called from the worker thread, so dismissing the dialog and showing the toast are posted to
     * the UI thread. -1 means failure; any other value is a count, so 3 fills the imported-format
     * string with 3.
     */
    private void showRestoreResult(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCancelable(true);
                hideProgressDialog();

                String toastText = result == -1
                        ? getString(R.string.error_restoring_appointments)
                        : String.format(getString(R.string.appointments_successfully_imported_format), result);
                Toast.makeText(CloudBackupActivity.this, toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Views and the progress dialog must be assigned before updateViews and refreshLoginState run,
     * since both write to views and refreshLoginState can show the wait dialog.
     */
    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        backgroundLayout = findViewById(R.id.background_layout);
        notLoggedLayout = findViewById(R.id.not_logged_layout);
        loggedLayout = findViewById(R.id.logged_layout);
        loginButton = (Button) findViewById(R.id.login_button);
        autobackupLayout = findViewById(R.id.autobackup_layout);
        autobackupValueView = (TextView) findViewById(R.id.autobackup_value_textView);
        uploadWifiOnlyLayout = findViewById(R.id.upload_wifi_only_layout);
        uploadWifiOnlyValueView = (TextView) findViewById(R.id.upload_wifi_only_value_textView);
        lastBackupLayout = findViewById(R.id.last_backup_layout);
        lastBackupValueView = (TextView) findViewById(R.id.last_backup_value_textView);
        disconnectButton = (Button) findViewById(R.id.disconnect_button);
        syncImageView = (ImageView) findViewById(R.id.sync_image_view);
        restoreBackupLayout = findViewById(R.id.restore_backup_layout);
        restoreValueView = (TextView) findViewById(R.id.restore_backup_value_textView);
        // Created cancelable, and cancelling finishes the whole activity. That is why the remove
        // and restore paths switch it to non-cancelable first.
        progressDialog = ProgressDialogs.create(this, getString(R.string.please_wait_three_dots), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CloudBackupActivity.this.finish();
            }
        });

        loginButton.setOnClickListener(this);
        autobackupLayout.setOnClickListener(this);
        uploadWifiOnlyLayout.setOnClickListener(this);
        lastBackupLayout.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        restoreBackupLayout.setOnClickListener(this);
        findViewById(R.id.remove_backup_layout).setOnClickListener(this);
        updateViews();
        refreshLoginState();
    }

    /**
     * Refreshes each settings row from BackupSettings. The restore row is reset to its loading
     * text each time.
     */
    private void updateViews() {
        updateAutobackupView();
        updateWifiOnlyView();
        updateLastBackupView();
        updateRestoreView();
    }

    /**
     * The Wi-Fi-only row is visible only while autobackup is enabled.
     */
    private void updateAutobackupView() {
        boolean autobackup = BackupSettings.getInstance().isAutobackupEnabled();
        autobackupValueView.setText(autobackup ? R.string.enabled : R.string.disabled);
        uploadWifiOnlyLayout.setVisibility(autobackup ? View.VISIBLE : View.GONE);
    }

    private void updateWifiOnlyView() {
        uploadWifiOnlyValueView.setText(BackupSettings.getInstance().isUploadWifiOnly() ? R.string.yes : R.string.no);
    }

    private void updateLastBackupView() {
        lastBackupValueView.setText(BackupSettings.getInstance().getLastBackupText());
    }

    /**
     * A placeholder until updateAppointmentsCount writes the real count.
     */
    private void updateRestoreView() {
        restoreValueView.setText(getString(R.string.loading_three_dots));
    }

    private void updateAppointmentsCount() {
        restoreValueView.setText(String.format(getString(R.string.appointments_format), appointments == null ? 0 : appointments.size()));
    }

    /**
     * When signed in, the remote list loads at once. The network check runs afterwards either way,
     * and showNetworkError dismisses the wait dialog that the load just opened.
     */
    private void refreshLoginState() {
        if (FirebaseBackupManager.getInstance().isSignedIn()) {
            showLoggedLayout();
            loadAppointments();
        } else {
            showNotLoggedLayout();
        }
        if (!AppUtils.Network.isAvailable(this))
            showNetworkError();
    }

    /**
     * Each callback stops the sync animation, which also clears backupInProgress, so this reload
     * is what ends the in-progress state after a backup succeeds.
     */
    private void loadAppointments() {
        showWaitDialog();
        FirebaseBackupManager.getInstance().loadAppointments(new FirebaseBackupManager.AppointmentsCallback() {
            @Override
            public void onSuccess(List<Appointment> importAppointmentsResult) {
                hideProgressDialog();
                appointments = importAppointmentsResult;
                // updateViews resets the restore row to the loading text, so
                // updateAppointmentsCount must come after it or the count would be overwritten.
                updateViews();
                stopSyncAnimation();
                updateAppointmentsCount();
            }

            @Override
            public void onNetworkError() {
                // Leaves the list and the rows as they were, including the restore row's loading
                // text.
                showNetworkError();
                stopSyncAnimation();
            }

            @Override
            public void onError(String s) {
                // The list keeps its previous value here, so the count shown is from the last
                // successful load, or 0 if none has succeeded.
                hideProgressDialog();
                updateViews();
                stopSyncAnimation();
                updateAppointmentsCount();
                Toast.makeText(CloudBackupActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showNotLoggedLayout() {
        notLoggedLayout.setVisibility(View.VISIBLE);
        loggedLayout.setVisibility(View.GONE);
    }

    /**
     * A successful backup reloads the remote list, which refreshes the rows, shows the new count
     * and stops the spinner.
     */
    @Override
    public void onBackupSuccess() {
        try {
            loadAppointments();
        } catch (Throwable ex) {
            AppLog.logException(ex, "onBackupSuccessfullyDone in CloudBackupActivity");
        }
    }

    /**
     * Refreshes the rows and clears the in-progress flag so another backup can be started.
     */
    @Override
    public void onBackupError() {
        try {
            updateViews();
            stopSyncAnimation();
        } catch (Throwable ex) {
            AppLog.logException(ex, "onBackupError in CloudBackupActivity");
        }
    }

    /**
     * Called both by the service and directly by tryBackup.
     */
    @Override
    public void onBackupAlreadyRunning() {
        hideProgressDialog();
        MessageDialogs.show(this, getString(R.string.wait_to_finish_previous_backup));
    }

    /**
     * Called both by the service and directly by tryBackup when the local repository is empty.
     */
    @Override
    public void onNoAppointmentsToBackup() {
        hideProgressDialog();
        MessageDialogs.show(this, getString(R.string.no_appointments_to_backup));
    }

    /**
     * Hides the wait dialog before starting sign-in, whose result comes back through
     * onActivityResult.
     */
    @Override
    public void onSignInRequired() {
        hideProgressDialog();
        FirebaseBackupManager.getInstance().signIn(CloudBackupActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5112 is the request code of the sign-in flow
        if (requestCode == 5112) {
            FirebaseBackupManager.getInstance().handleActivityResult(this, requestCode, resultCode, data);
        } else
            hideProgressDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Finishes the screen on cancel, the same as the progress dialog's own listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * positiveAction is set only by rows that need premium when the user lacks it. After the
     * switch, a non-null action opens PremiumDialogs. Each action checks premium again before
     * acting, so nothing happens unless premium is present by then.
     */
    @Override
    public void onClick(View v) {
        View.OnClickListener positiveAction = null;
        switch (v.getId()) {
            case R.id.login_button:
                sendAnalyticsEvent("Cloud Backup", "login clicked");
                showWaitDialog();
                FirebaseBackupManager.getInstance().signIn(this);
                break;
            case R.id.disconnect_button:
                // Disconnecting clears the stored account name and switches to the signed-out
                // layout. Nothing else is called here.
                BackupSettings.getInstance().putString("GOOGLE_PLUS_ACCOUNT_NAME", null);
                showNotLoggedLayout();
                break;
            case R.id.autobackup_layout:
                // Turning autobackup off never needs premium; only turning it on does. Enabled
                // without premium: it toggles off. Disabled without premium: the premium dialog
                // opens.
                if (BackupSettings.getInstance().isAutobackupEnabled() || BackupSettings.getInstance().hasPremium()) {
                    toggleAutobackup();

                } else {
                    positiveAction = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (BackupSettings.getInstance().hasPremium())
                                toggleAutobackup();
                        }
                    };
                }
                break;
            case R.id.upload_wifi_only_layout:
                BackupSettings.getInstance().setUploadWifiOnly(!BackupSettings.getInstance().isUploadWifiOnly());
                updateWifiOnlyView();
                break;
            case R.id.last_backup_layout:
                // A manual backup from this row needs premium; with it, tryBackup runs its own
                // checks.
                if (BackupSettings.getInstance().hasPremium())
                    tryBackup();
                else {
                    positiveAction = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (BackupSettings.getInstance().hasPremium())
                                tryBackup();
                        }
                    };
                }
                break;
            case R.id.restore_backup_layout:
                confirmRestore();
                break;
            case R.id.remove_backup_layout:
                confirmRemoveBackup();
                break;
        }

        if (positiveAction != null)
            PremiumDialogs.show(this, positiveAction);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the service callback and clears the list once the activity goes away.
        stopBackupService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow goes through onBackPressed, so it behaves exactly like the back
        // button.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
