/*
 * Runs a cloud backup as a started service and reports the outcome to listeners. startIfNeeded
 * starts the service only when auto-backup is on, the privacy policy was accepted and a network is
 * up. onStartCommand then either reports a run in progress, reports a signed-out user, or marks a
 * run active and calls RCloudFirebase.startBackup on a new thread. The backup's completion
 * callback routes its result to a notifier, which clears the running flag and calls each listener
 * from a copy of the static list. Listeners sit in static state until onDestroy clears them.
 */
package net.selvovex.appointmentsplanner.drive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class StartBackupService extends Service {

    /**
     * Static, so it spans service instances; it is volatile because it is written both from
     * onStartCommand and from whatever thread delivers the backup result.
     */
    private static volatile boolean running = false;

    /**
     * onAlreadyRunning and onNotLoggedIn can fire straight from onStartCommand, while onSuccess,
     * onFailed and onNotLoggedIn also come back from the cloud backup's completion.
     */
    public interface BackupSynchCallBack {

        void onSuccess();

        void onAlreadyRunning();

        void onFailed();

        void onNotLoggedIn();


    }


    /**
     * Shared by all instances and guarded by its own lock; it is read on the worker thread and
     * changed from the callers' threads.
     */
    private static final ArrayList<BackupSynchCallBack> callbacks = new ArrayList<>();

    /**
     * Called from onDestroy, so every listener is dropped when the service stops and must be added
     * again to hear the next run.
     */
    public static void clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    /**
     * The copy is taken under the lock, so listeners can add or remove themselves during a
     * notification without changing the list being iterated.
     */
    private static ArrayList<BackupSynchCallBack> snapshotCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    private void fetchBackup() {
        try {
            // Moves the backup off the main thread that runs onStartCommand, so onStartCommand
            // returns at once.
            new Thread(this::fetchFromCloud).start();
        } catch (Throwable t) {
            RLogger.logOrReportException(t, "fetchBackup StartBackupService", true);
        }
    }

    private void fetchFromCloud() {
        // onError is reported as a failure, onCancel as not logged in and onSuccess as success;
        // the result object is ignored.
        RCloudFirebase.Companion.getInstance().startBackup(new RFirebaseAuth.OnCompletionCallback() {
            @Override
            public void onError(String errorMessage) {
                notifyFailed();
            }

            @Override
            public void onCancel() {
                notifyNotLoggedIn();
            }

            @Override
            public void onSuccess(Object object) {
                notifySuccess();
            }
        });
    }

    private void notifyAlreadyRunning() {
        try {
            // The running flag stays set here, because the other run is still in progress.
            if (Utils.isNotEmpty(callbacks)) {
                for (BackupSynchCallBack callBack : snapshotCallbacks()) {
                    try {
                        callBack.onAlreadyRunning();
                    } catch (Throwable t) {
                        // The loop runs over a copy, so removing here does not stop later
                        // callbacks from hearing the event.
                        removeCallback(callBack);
                    }
                }
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in StartBackupService in notifySynchFailed");
        }
    }

    private void notifyFailed() {
        try {
            // The flag is cleared before listeners run, so a listener that starts the backup again
            // from its callback is not told it is already running.
            running = false;
            if (Utils.isNotEmpty(callbacks)) {
                for (BackupSynchCallBack callBack : snapshotCallbacks()) {
                    try {
                        callBack.onFailed();
                    } catch (Throwable t) {
                        removeCallback(callBack);
                    }
                }
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in StartBackupService in notifySynchFailed");
        }
        // The toast is shown even when no listener is registered.
        showToast("Something went wrong while synching Appointments with Google Drive");

    }

    /**
     * Unlike notifyFailed, this shows no toast, and a failing removal is logged on its own so it
     * cannot end the loop early.
     */
    private void notifySuccess() {
        try {
            running = false;
            if (Utils.isNotEmpty(callbacks)) {
                for (BackupSynchCallBack callBack : snapshotCallbacks()) {
                    try {
                        callBack.onSuccess();
                    } catch (Throwable t) {
                        try {
                            removeCallback(callBack);
                        } catch (Throwable e) {
                            RLogger.logExceptionWithMessage(e, "Exception in StartBackupService in notifySynchSuccessfullyDone");
                        }

                    }
                }
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in StartBackupService in notifySynchSuccessfullyDone");
        }
    }

    /**
     * Reached from onStartCommand when no user is signed in and from a cancelled backup.
     */
    private void notifyNotLoggedIn() {
        try {
            running = false;
            if (Utils.isNotEmpty(callbacks)) {
                for (BackupSynchCallBack callBack : snapshotCallbacks()) {
                    try {
                        callBack.onNotLoggedIn();
                    } catch (Throwable t) {
                        removeCallback(callBack);
                    }
                }
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in StartBackupService in notifySynchFailed");
        }
    }

    public static void addCallback(BackupSynchCallBack callback) {
        synchronized (callbacks) {
            // Removing first keeps each listener in the list once and moves it to the end: adding
            // A, B and then A again leaves [B, A], so A is notified last.
            callbacks.remove(callback);
            callbacks.add(callback);
        }
    }

    public static void stopBackupService() {
        try {
            // Stops the service through the application context, so no reference to the running
            // instance is needed; onDestroy then clears the flag and the listeners.
            MainApplication.appContext.stopService(new Intent(MainApplication.appContext, StartBackupService.class));
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "updateIfIsNeeded");
        }
    }

    public static void removeCallback(BackupSynchCallBack callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public static void startIfNeeded() {
        try {
            RLogger.logVerbose("!BACKUP! updateIfIsNeeded 1/2");
            // All three conditions must hold; otherwise nothing starts and no listener is
            // notified.
            if (ApplicationPreferences.getInstance().isAutoBackup() && ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy() && Utils.Network.isNetworkAvailable(MainApplication.appContext)) {
                RLogger.logVerbose("!BACKUP! updateIfIsNeeded 2/2, starting service");
                MainApplication.appContext.startService(new Intent(MainApplication.appContext, StartBackupService.class));
            }
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "updateIfIsNeeded");
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so callers reach the service only through starting it and the
        // static listener list.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag so a later start is not refused as already running.
        running = false;
        clearCallbacks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            RLogger.logVerbose("StartBackupService started: " + running);

            // A start while a run is active does not begin a second backup; listeners only get
            // onAlreadyRunning.
            if (running) {
                notifyAlreadyRunning();
            } else {

                // Sign-in is checked before the flag is set, so a start by a signed-out user
                // leaves running false.
                if (!RFirebaseAuth.Companion.getInstance().isSignedIn()) {
                    notifyNotLoggedIn();
                } else {

                    // Set before the thread starts, so a start that arrives in the meantime sees
                    // the run as active.
                    running = true;
                    fetchBackup();
                }
            }
        } catch (final Throwable e) {
            // Any exception here, such as one from the sign-in check, is reported as a failure,
            // which also clears the flag.
            notifyFailed();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
