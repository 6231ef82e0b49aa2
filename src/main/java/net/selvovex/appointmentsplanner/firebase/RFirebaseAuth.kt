/*
 * Signs the user in with a Google ID token from Credential Manager, exchanges it for a Firebase
 * session, and on sign-out clears cloud listeners and locally cached account data. One lazily
 * created instance holds the FirebaseAuth and CredentialManager handles, the afterLogout flag that
 * widens the account picker, and the registered sign-in/sign-out listeners. Sign-in runs from
 * signInWithGoogle through the privacy-policy gate to startGoogleSignIn, then handleSignInResult,
 * then firebaseAuthWithGoogle, which loads cloud backups and notifies listeners. signOut resets
 * local state and then notifies the same listeners.
 */
package net.selvovex.appointmentsplanner.firebase

import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class RFirebaseAuth private constructor() {

    /**
     * Result callback with separate success, error and cancel paths; an error is passed as a
     * nullable String named resName rather than as an exception.
     */
    interface OnCompletionCallback<T> {
        fun onSuccess(t: T?)
        fun onError(resName: String?)
        fun onCancel()
    }

    interface LoadBackupAppointmentsCallBack

    /**
     * Observers told when a Firebase sign-in completes successfully, and after signOut has
     * finished clearing local state.
     */
    interface FirebaseConnectionStatusChanged {
        fun onUserSignedIn()
        fun onUserSignedOut()
    }

    private var credentialManager: CredentialManager? = null
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * Set after a sign-out or a cancelled or failed credential request, and cleared once a Google
     * ID token credential arrives. While it is true, the picker lists every device account and
     * auto-select is off.
     */
    private var afterLogout: Boolean = false
    /**
     * Entries are nullable. Because addConnectionStatusListener removes before it adds, a listener
     * added that way appears at most once.
     */
    private var connectionListeners: MutableList<FirebaseConnectionStatusChanged?>? = null

    /**
     * Read from the stored FirebaseAuth, so it is null when no user is signed in or when the init
     * block failed to set the field.
     */
    val currentUserId: String?
        get() {
            val user = firebaseAuth?.currentUser
            return user?.uid
        }

    /**
     * Asks the FirebaseAuth singleton directly instead of going through the stored field.
     */
    fun isSignedIn(): Boolean =
        FirebaseAuth.getInstance().currentUser != null

    /**
     * Any failure is logged and swallowed, so the fields can stay null.
     */
    init {
        try {
            firebaseAuth = FirebaseAuth.getInstance()
            credentialManager = CredentialManager.create(MainApplication.applicationContext)
            connectionListeners = ArrayList()
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "constructor RFirebaseAuth", true)
        }
    }

    fun signInWithGoogle(activityContext: AppCompatActivity) {
        try {
            // Sign-in starts at once only when the policy is already accepted and the activity is
            // a BaseActivity. Otherwise the policy dialog is shown, and its click goes through
            // onSignInClicked.
            if (ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy && activityContext is BaseActivity) {
                startGoogleSignIn(activityContext)
            } else {
                (activityContext as BaseActivity).showPrivacyPolicyDialog(View.OnClickListener { view ->
                    onSignInClicked(activityContext, view)
                }, false)
            }
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "signInWithGoogle RFirebaseAuth", true)
        }
    }

    /**
     * Handles the policy dialog's click. It proceeds only if acceptance is now recorded; otherwise
     * it shows a toast and stops, and the user must start sign-in again.
     */
    private fun onSignInClicked(activityContext: AppCompatActivity, view: View?) {
        if (ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy) {
            startGoogleSignIn(activityContext)
        } else {
            Toast.makeText(activityContext, activityContext.getString(R.string.you_must_accept_policy), Toast.LENGTH_LONG).show()
        }
    }

    private fun startGoogleSignIn(activityContext: AppCompatActivity) {
        try {
            val shouldShowAllAccounts = afterLogout
            RLogger.logVerbose("Google Sign-In: shouldShowAllAccounts = $shouldShowAllAccounts (isAfterLogout=$shouldShowAllAccounts)")
            
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId(activityContext.getString(R.string.google_client_id))
                .setFilterByAuthorizedAccounts(!shouldShowAllAccounts) // Show all accounts after logout/failure
                .apply {
                    if (afterLogout) {
                        setAutoSelectEnabled(false) // Don't auto-select, let user choose account
                    }
                }
                .build()
            
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            
            // getCredential is a suspend call that shows system UI, so it runs in a coroutine on
            // the Main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // If credentialManager is null, the coroutine does nothing and the user gets
                    // no feedback.
                    credentialManager?.let { manager ->
                        val result = manager.getCredential(activityContext, request)
                        handleSignInResult(activityContext, result)
                    }
                } catch (e: GetCredentialCancellationException) {
                    afterLogout = true  // Mark as logged out when user cancels
                    RLogger.logOrReportException(e, "startGoogleSignIn RFirebaseAuth", true)
                } catch (e: GetCredentialException) {
                    RLogger.logOrReportException(e, "Google Sign-In failed", true)
                    // User encountered sign-in issue
                    if (afterLogout) {
                        // Show error
                        Toast.makeText(
                            activityContext, activityContext.getString(R.string.google_login_failed),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // First attempt - try again with all accounts
                        afterLogout = true
                        startGoogleSignIn(activityContext)
                    }
                } catch (e: Throwable) {
                    afterLogout = true  // Mark as logged out even if sign-in fails
                    RLogger.logOrReportException(e, "startGoogleSignIn RFirebaseAuth", true)
                    Toast.makeText(
                        activityContext, activityContext.getString(R.string.google_login_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Throwable) {
            // Covers failures while building the request, such as the resource lookup, before any
            // coroutine is launched.
            afterLogout = true  // Mark as logged out on error
            RLogger.logOrReportException(e, "startGoogleSignIn RFirebaseAuth", true)
        }
    }

    private fun handleSignInResult(activityContext: AppCompatActivity, response: GetCredentialResponse) {
        try {
            val credential = response.credential
            
            // A credential of any other type falls through silently, with no Firebase sign-in and
            // no toast.
            if (credential is CustomCredential && 
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val googleIdToken = googleIdTokenCredential.idToken
                // For a Google ID token credential, id is the account email. It is stored
                // lowercased and trimmed.
                val email = googleIdTokenCredential.id
                
                // Save the email
                ApplicationPreferences.getInstance().setUserEmail(email?.lowercase()?.trim())
                
                // Reset after successful sign-in
                afterLogout = false
                
                // Only the Google ID token is exchanged; the access-token argument is null.
                val firebaseCredential = GoogleAuthProvider.getCredential(googleIdToken, null)
                // Registering the listener with the activity ties it to that activity's lifecycle.
                // If the activity stops before the task completes, firebaseAuthWithGoogle is not
                // called.
                firebaseAuth?.signInWithCredential(firebaseCredential)?.addOnCompleteListener(activityContext) { task ->
                    firebaseAuthWithGoogle(this, activityContext, task)
                }
            }
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "handleSignInResult RFirebaseAuth", true)
            Toast.makeText(activityContext, activityContext.getString(R.string.google_login_failed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Ends the Firebase session first. It then stops cloud listeners, resets their timestamps,
     * empties the temporary appointments table and resets the cached preferences tied to the
     * account. Listeners hear onUserSignedOut only at the end.
     */
    fun signOut() {
        try {
            firebaseAuth?.signOut()

            // Makes the next sign-in list all accounts with auto-select off, so a different
            // account can be chosen.
            afterLogout = true // Set flag to show all accounts on next login
            RCloudFirebase.getInstance().stopListeners()
            RCloudFirebase.getInstance().resetTimestamps()
            TempAppointmentsDBHelper.getInstance().deleteAll()
            ApplicationPreferences.getInstance().setLastFcmTokenPosted(null)
            ApplicationPreferences.getInstance().clearMyGroups()
            ApplicationPreferences.getInstance().setUserEmail(null)
            ApplicationPreferences.getInstance().clearMyGroups()
            ApplicationPreferences.getInstance().clearCloudHolidays()
            ApplicationPreferences.getInstance().clearCloudWorkSchedules()
            ApplicationPreferences.getInstance().setShouldPostWorkScheduleBackup(false)
            ApplicationPreferences.getInstance().setShouldPostHolidayBackup(false)
            ApplicationPreferences.getInstance().reselectCurrentGroup()
            ApplicationPreferences.getInstance().settingsProfileLoaded = false
            ApplicationPreferences.getInstance().settingsProfilePostTime = 0L

            // Runs last so that listeners observe the already cleared state.
            notifyUserSignedOut()
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "Signing out RFirebaseAuth", true)
        }
    }


    /**
     * Returns early when Utils.isNotEmpty reports no listeners. Each callback runs in its own try,
     * so one throwing listener does not stop the rest from being notified.
     */
    private fun notifyUserSignedIn() {
        try {
            if (!Utils.isNotEmpty(connectionListeners)) return
            for (callback in connectionListeners!!) {
                try {
                    callback!!.onUserSignedIn()
                } catch (e: Throwable) {
                    RLogger.logOrReportException(
                        e,
                        "Exception in onLoggedIn in RFirebaseAuth",
                        true
                    )
                }
            }
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "notifyUserSignedIn RFirebaseAuth", true)
        }

    }

    /**
     * Same isolation as notifyUserSignedIn: a failing onUserSignedOut is logged and the loop
     * continues.
     */
    private fun notifyUserSignedOut() {
        try {
            if (!Utils.isNotEmpty(connectionListeners)) return
            for (callback in connectionListeners!!) {
                try {
                    callback!!.onUserSignedOut()
                } catch (e: Throwable) {
                    RLogger.logOrReportException(
                        e,
                        "Exception in onLoggedOut in RFirebaseAuth",
                        true
                    )
                }
            }
        } catch (e: Throwable) {
            RLogger.logOrReportException(e, "notifyUserSignedOut RFirebaseAuth", true)
        }
    }

    /**
     * Removing first keeps a listener registered at most once. A listener that is added again
     * moves to the end of the notification order.
     */
    fun addConnectionStatusListener(callback: FirebaseConnectionStatusChanged?) {
        connectionListeners!!.remove(callback)
        connectionListeners!!.add(callback)
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    fun removeConnectionStatusListener(callback: FirebaseConnectionStatusChanged?) {
        connectionListeners!!.remove(callback)
    }

    companion object {

        /**
         * Created on the first getInstance call and kept in the companion from then on.
         */
        private var instance: RFirebaseAuth? = null

        fun getInstance(): RFirebaseAuth {

            if (instance == null) {
                instance = RFirebaseAuth()
            }
            return instance!!

        }

        /**
         * Lives in the companion, so the instance is passed in to reach the private
         * notifyUserSignedIn. On success it loads the settings profile and backups, starts the
         * cloud listeners, refreshes the FCM token, posts settings if needed, notifies listeners
         * and shows a success toast. On failure it logs task.exception and shows the failure
         * toast.
         */
        private fun firebaseAuthWithGoogle(auth: RFirebaseAuth, activityContext: AppCompatActivity, task: Task<AuthResult>) {
            try {
                RLogger.logVerbose("signInWithCredential:onComplete:" + task.isSuccessful)

                if (task.isSuccessful) {
                    RCloudFirebase.getInstance().loadSettingsProfile()

                    RCloudFirebase.getInstance().startListeningGroupsUpdates()
                    RCloudFirebase.getInstance().restartAllListeners()

                    RCloudFirebase.getInstance().loadWorkScheduleBackup()
                    RCloudFirebase.getInstance().loadHolidaysBackup()
                    RCloudFirebase.getInstance().loadColorLabelsBackup()
                    // Appointments are loaded only when the asynchronous backup check reports
                    // true. The other loads above run unconditionally.
                    RCloudFirebase.getInstance().hasAppointmentsBackup { if (it) RCloudFirebase.getInstance().loadAppointmentsBackup(null) {} }

                    RCloudFirebase.getInstance().updateFcmToken()

                    RCloudFirebase.getInstance().postSettingsProfileIfNeeded()

                    auth.notifyUserSignedIn()
                    Toast.makeText(activityContext, activityContext.getString(R.string.login_successful), Toast.LENGTH_LONG).show()

                } else {
                    RLogger.logExceptionWithMessage(task.exception, "firebaseAuthWithGoogle")
                    Toast.makeText(activityContext, activityContext.getString(R.string.google_login_failed), Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                RLogger.logOrReportException(e, "firebaseAuthWithGoogle onComplete:", true)
            }

        }


    }
}
