/*
 * Runs the account screen, which shows sign-in state, the subscription plan, an ad banner and the
 * cloud backup controls. A presenter created at the end of initViews calls back into the ViewOps
 * methods, which set labels, visibility and click handlers. Billing changes and presenter
 * lifecycle hooks ask that presenter to render again through refreshView. Backup progress is kept
 * in backupStatus, which is set by user actions and by StartBackupService callbacks registered
 * between onStart and onStop, and updateBackupStatus renders it with the pending count read from
 * the appointments database.
 */
package net.selvovex.appointmentsplanner.myaccount.view

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog
import net.selvovex.appointmentsplanner.drive.StartBackupService
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.myaccount.MyAccountMVP
import net.selvovex.appointmentsplanner.myaccount.presenter.MyAccountPresenter
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.billing.BillingManager

/**
 * Acts as the MVP view, the click target for the logout section, and a billing listener that
 * BillingUtils notifies between onStart and onStop.
 */
class MyAccountActivity : BaseActivity(), View.OnClickListener, MyAccountMVP.ViewOps, BillingUtils.IBillingUpdates {

    /**
     * Stays null if initViews returns early because there is no support action bar; every
     * presenter call then does nothing.
     */
    private var presenter: MyAccountMVP.PresenterOps? = null
    /**
     * These view references are looked up in initViews, so the ?. calls on them are no-ops until
     * that runs.
     */
    private var contentView: View? = null
    private var backupRow: View? = null
    private var lastBackupRow: View? = null
    private var backupStateText: TextView? = null
    private var backupMessageText: TextView? = null
    private var premiumBadge: TextView? = null
    private var backupIcon: ImageView? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Base padding is captured once, so each inset callback adds the inset to this base instead of
     * to the previous result; base bottom 16 with inset 48 gives 64 on every call, not 64 then
     * 112.
     */
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0
    /**
     * Ensures the insets listener is installed only once, even if applyWindowInsets is called
     * again.
     */
    private var insetsListenerSet = false
    /**
     * Last navigation bar bottom inset seen, reused when padding is applied outside the listener.
     */
    private var bottomInset = 0
    /**
     * Holds the latest backup outcome until updateBackupStatus shows it; some states are reset to
     * NONE once shown, others stay until replaced.
     */
    private var backupStatus = BackupStatusMessageType.NONE
    /**
     * Preference key for the time in milliseconds of the last manual reupload, read and written by
     * the long press handler.
     */
    private val lastReuploadTimeKey = "last_time_cleared_backup"

    /**
     * Backup outcomes rendered by updateBackupStatus; NO_APPOINTMENTS comes from the service
     * success callback and leads to the normal pending or idle text.
     */
    private enum class BackupStatusMessageType {
        NONE,
        IN_PROGRESS,
        ERROR,
        ALREADY_RUNNING,
        NO_APPOINTMENTS,
        NOT_LOGGED_IN,
        NETWORK_ERROR
    }


    /**
     * Premium users get both the ad container and the AdView hidden; otherwise the container is
     * shown and the AdView only becomes visible once a load succeeds. Each call sends a new
     * request and replaces the listener.
     */
    override fun refreshBanner() {
        val adLayout = findViewById<View>(R.id.adLayout)
        val adView = findViewById<AdView>(R.id.adView)
        if (BillingUtils.isPremium()) {
            adLayout.visibility = View.GONE
            adView.visibility = View.GONE
        } else {
            adLayout.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    RLogger.logVerbose("Ad failed to lad $errorCode")
                    adView.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Called by BillingUtils while this activity is registered, so premium or subscription changes
     * show up right away.
     */
    override fun onBillingChanged() {
        presenter?.refreshView()
    }

    /**
     * Shows the backup row and wires three gestures: a tap toggles auto backup, a tap on the icon
     * starts a backup, and a long press re-marks everything for upload.
     */
    override fun showLogoutButton() {
        backupRow?.visibility = View.VISIBLE
        backupRow?.setOnClickListener { onBackupToggleClicked() }
        backupIcon?.setOnClickListener { startBackup() }
        backupRow?.setOnLongClickListener {
            try {
                val time = System.currentTimeMillis()
                // The backup index may be reset at most once per day
                if (time - ApplicationPreferences.getInstance().getLong(lastReuploadTimeKey, 0) > 24 * 60 * 60 * 1000) {
                    // Marking every appointment not uploaded makes the next backup send all of
                    // them; the timestamp is written only after this and startBackup, so if either
                    // throws, the catch logs it and the user can try again.
                    AppointmentsDBHelper.getInstance().markAllAppointmentsNotUploaded()
                    startBackup()
                    ApplicationPreferences.getInstance().putLong(lastReuploadTimeKey, System.currentTimeMillis())
                    RLogger.logVerbose("Manual backup reupload triggered")
                } else {
                    Toast.makeText(
                        this@MyAccountActivity,
                        "You are not allowed to reset the backup index today anymore. Please try again tomorrow",
                        Toast.LENGTH_SHORT
                    ).show()
                    RLogger.logVerbose("Manual backup reupload not triggered. wait one day to trigger again")
                }
            } catch (e: Throwable) {
                RLogger.logExceptionWithMessage(e, "Exception while marking appointments for reupload")
            }
            // Returning true consumes the long press, so the row's tap listener is not fired as
            // well.
            true
        }
        updateBackupUi()
    }

    /**
     * If already subscribed, the section's existing click listener is left in place; otherwise the
     * plan text is shown and tapping is disabled. The one, six and twelve month variants below
     * follow the same pattern with their own strings.
     */
    override fun showThreeMonthPlan() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.my_subscription)
        if (BillingUtils.isSubscribed()) {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.subscribed)
        } else {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.three_mnth_montly_plan_desc)
            findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener(null)
        }
    }

    /**
     * Despite the name, opens the platform subscription settings.
     */
    override fun showLogoutScreen() {
        Utils.openSubscriptionSettings(this)
    }

    /**
     * Unsubscribed state: a tap opens the shopping dialog, a long press shares the billing debug
     * text, and the logout section is hidden and made inert.
     */
    override fun showNoSubscription() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.subscribe_to_montlhy_plan)
        findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.see_plans)
        findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener { v -> showShoppingFromAccount(v) }
        findViewById<View>(R.id.logoutSection).setOnClickListener(null)
        findViewById<View>(R.id.logoutSection).visibility = View.GONE
        findViewById<View>(R.id.subscriptionPlanSection).setOnLongClickListener {
            copyAccountId()
            true
        }
    }

    /**
     * The row appears only when a delete-data URL is stored; with no URL the row's visibility is
     * not changed, so a row shown earlier stays visible.
     */
    override fun showAccountInfo() {
        val url = ApplicationPreferences.getInstance().getDeleteDataUrl()
        if (url == null) return
        lastBackupRow?.visibility = View.VISIBLE
        lastBackupRow?.setOnClickListener { _ -> openLink(url) }
    }

    override fun hideAccountInfo() {
        lastBackupRow?.visibility = View.GONE
    }

    override fun showOneYearPlan() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.my_subscription)
        if (BillingUtils.isSubscribed()) {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.subscribed)
        } else {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.one_yr_montly_plan_desc)
            findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener(null)
        }
    }

    override fun showOneMonthPlan() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.my_subscription)
        if (BillingUtils.isSubscribed()) {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.subscribed)
        } else {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.one_mnth_montly_plan_desc)
            findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener(null)
        }
    }

    override fun showSixMonthPlan() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.my_subscription)
        if (BillingUtils.isSubscribed()) {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.subscribed)
        } else {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.six_mnth_montly_plan_desc)
            findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener(null)
        }
    }

    /**
     * Clears the subtitle when not subscribed, disables taps on the plan section, and shows the
     * logout section, whose taps go to onClick.
     */
    override fun showBillingProgress() {
        findViewById<TextView>(R.id.subscriptionPlanTitle).text = getString(R.string.my_subscription)
        if (BillingUtils.isSubscribed()) {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = getString(R.string.subscribed)
        } else {
            findViewById<TextView>(R.id.subscriptionPlanSubtitle).text = null
        }
        findViewById<View>(R.id.subscriptionPlanSection).setOnClickListener(null)
        findViewById<View>(R.id.logoutSection).setOnClickListener(this)
        findViewById<View>(R.id.logoutSection).visibility = View.VISIBLE
    }

    /**
     * Signed-out state: both the profile section and its button lead to
     * presenter.openSubscriptions.
     */
    override fun hideLoginButton() {
        findViewById<TextView>(R.id.profileTitle).text = getString(R.string.tap_to_signin)
        findViewById<TextView>(R.id.profileSubtitle).text = getString(R.string.placeholder_profile_summary)
        findViewById<TextView>(R.id.profileAction).text = getString(R.string.sign_in_with_google)
        findViewById<View>(R.id.profileSection).setOnClickListener { v -> onSyncNowClicked(v) }
        findViewById<View>(R.id.profileButton).setOnClickListener { v -> onSyncNowAltClicked(v) }
    }

    /**
     * Every presenter lifecycle hook renders the view again through refreshView.
     */
    override fun onPresenterPause() {
        super.onPresenterPause()
        presenter?.refreshView()
    }

    override fun showProgress() {
        showProgressDialog(getString(R.string.loading))
    }

    /**
     * Any exception from dismissing is logged and swallowed so the caller keeps running.
     */
    override fun hideProgressBar() {
        try {
            progressDialog?.dismiss()
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "Exception in MyAccountActivity in hideProgressBar")
        }
    }

    /**
     * Hiding the row also makes later updateBackupStatus calls hide the message and icon, because
     * they check the row's visibility first.
     */
    override fun showSignUpButton() {
        backupRow?.visibility = View.GONE
        backupMessageText?.visibility = View.GONE
        backupIcon?.visibility = View.GONE
        backupStatus = BackupStatusMessageType.NONE
    }

    /**
     * Loads a fresh ad and re-renders backup status on every resume, so changes made while the
     * screen was away are shown.
     */
    override fun onResume() {
        super.onResume()
        refreshBanner()
        updateBackupStatus()
    }

    /**
     * Signed-in state: the profile button stops reacting, and a tap on the section goes to
     * presenter.showLoginScreen through onRetryClicked.
     */
    override fun showUserName(displayName: String?) {
        findViewById<TextView>(R.id.profileTitle).text = getString(R.string.signed_in)
        findViewById<TextView>(R.id.profileSubtitle).text = getString(R.string.signed_in_as_person, displayName)
        findViewById<View>(R.id.profileButton).setOnClickListener(null)
        findViewById<TextView>(R.id.profileAction).text = getString(R.string.logout)
        findViewById<View>(R.id.profileSection).setOnClickListener { v -> onRetryClicked(v) }
    }

    override fun showPurchaseRestored() {
        refreshBanner()
    }

    override fun onPresenterResume() {
        super.onPresenterResume()
        presenter?.refreshView()
    }

    override fun onPresenterRefresh() {
        super.onPresenterRefresh()
        presenter?.refreshView()
    }

    override fun showSubscriptionScreen() {
        RFirebaseAuth.getInstance().signInWithGoogle(this)
    }

    /**
     * Asks for confirmation first; the positive action calls onBackupRequested, which signs out
     * and refreshes.
     */
    override fun showLoginButton() {
        YesNoDialog.showTitledMessage(
            this,
            getString(R.string.logout),
            getString(R.string.logout_message)
        ) { v -> onBackupRequested(v) }
    }

    /**
     * Only the logout section is handled here, and only once a presenter exists;
     * showBillingProgress attaches this listener.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.logoutSection && presenter != null)
            presenter?.showLogoutScreen()
    }

    /**
     * Home is treated as back, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Does nothing before initViews creates the dialog; show failures are logged, not thrown.
     */
    fun showProgressDialog(message: String) {
        try {
            progressDialog?.apply {
                setMessage(message)
                show()
            }
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "Exception in MyAccountActivity in showProgressBar")
        }
    }

    fun showInfo(msg: String) {
        InfoDialog.showMessage(this, msg)
    }

    /**
     * With showShoppingScreen set, shows a two-button dialog whose first button opens the shopping
     * dialog and whose second just closes it.
     */
    fun showMessage(msgId: Int, showShoppingScreen: Boolean) {
        if (showShoppingScreen)
            InfoDialog.showFullDialog(this, null, getString(msgId), getString(R.string.shopping_list), getString(R.string.ok), { _ -> openShoppingFromInfo() }, { _ -> ignoreInfoClose() })
        else
            showInfo(getString(msgId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_myaccount)
        initViews()
    }

    /**
     * Registrations here are undone in onStop, so billing and backup callbacks reach this screen
     * only while it is started.
     */
    override fun onStart() {
        super.onStart()
        BillingUtils.addListener(this)
        StartBackupService.addCallback(backupCallback)
        updateBackupStatus()
    }

    override fun onStop() {
        super.onStop()
        BillingUtils.removeListener(this)
        StartBackupService.removeCallback(backupCallback)
    }

    /**
     * The backup callback is removed again here, and the AdView is destroyed before
     * super.onDestroy; the presenter is told last.
     */
    override fun onDestroy() {
        StartBackupService.removeCallback(backupCallback)
        findViewById<AdView>(R.id.adView)?.destroy()
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * The order matters: the views must be found before the presenter is created, because
     * refreshAccountState may call back into ViewOps methods that use them. With no action bar,
     * everything after the early return is skipped and the screen stays unbound.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar == null)
            return

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        contentView = findViewById(R.id.myaccountContent)
        applyWindowInsets()
        backupRow = findViewById(R.id.backupSection)
        backupStateText = findViewById(R.id.backupSectionState)
        backupMessageText = findViewById(R.id.backupMessage)
        premiumBadge = findViewById(R.id.premiumBadge)
        backupIcon = findViewById(R.id.backupIcon)
        lastBackupRow = findViewById(R.id.lastBackupSection)
        // The lambda given here finishes the activity when RProgressDialog invokes it.
        progressDialog = RProgressDialog.create(this, getString(R.string.loading), true) { _ -> finish() }
        presenter = MyAccountPresenter(this, this)
        presenter?.refreshAccountState()
    }

    /**
     * Installs a listener that adds the navigation bar height to the content's original bottom
     * padding.
     */
    private fun applyWindowInsets() {
        if (contentView == null) {
            contentView = findViewById(R.id.myaccountContent)
        }
        val target = contentView ?: return
        if (!insetsListenerSet) {
            paddingLeft = target.paddingLeft
            paddingTop = target.paddingTop
            paddingRight = target.paddingRight
            paddingBottom = target.paddingBottom
            // Returns the insets as they are, so they are not consumed and child views still
            // receive them.
            ViewCompat.setOnApplyWindowInsetsListener(target) { _, insets ->
                bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                applyPadding(bottomInset)
                insets
            }
            // Requests a new dispatch so the listener runs even if insets were already sent before
            // it was installed.
            target.requestApplyInsets()
            insetsListenerSet = true
        }
        // On the first call bottomInset is still 0, so this restores the base padding until the
        // listener reports a real value.
        applyPadding(bottomInset)
    }

    private fun applyPadding(bottom: Int) {
        val target = contentView ?: return
        target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + bottom)
    }

    /**
     * Turning backup off needs a confirmation. Turning it on needs the privacy policy accepted
     * first; if it is not, the policy is shown and enabling continues from its callback.
     */
    private fun onBackupToggleClicked() {
        val prefs = ApplicationPreferences.getInstance()
        if (prefs.isAutoBackup()) {
            YesNoDialog.showWithTwoActions(
                this,
                getString(R.string.disable_sync),
                getString(R.string.disable_sync_message),
                getString(R.string.cancel),
                getString(R.string.disable),
                { v -> disableBackup(v) },
                { v -> ignoreClick(v) }
            )
        } else {
            if (prefs.isAcceptedPrivacyPolicy()) {
                enableBackupIfPremium(backupRow)
            } else {
                showPrivacyPolicy { v -> enableBackupIfPremium(v) }
            }
        }
    }

    /**
     * The preference is cleared before the service is stopped and the UI refreshed, so
     * updateBackupUi renders the disabled state.
     */
    private fun disableBackup(view: View?) {
        ApplicationPreferences.getInstance().setAutoBackup(false)
        StartBackupService.stopBackupService()
        updateBackupUi()
        onPresenterRefresh()
    }

    /**
     * Non-premium users get the premium message with a shopping option, and auto backup stays off.
     */
    private fun enableBackupIfPremium(view: View?) {
        if (!BillingUtils.isPremium()) {
            showMessage(R.string.error_feature_premium, true)
            return
        }
        ApplicationPreferences.getInstance().setAutoBackup(true)
        StartBackupService.startIfNeeded()
        updateBackupUi()
        onPresenterRefresh()
    }

    private fun showShoppingFromAccount(v: View) {
        ShoppingDialog.show(this, "MyAccount")
    }

    /**
     * The premium badge is visible only when auto backup is on and the user is not premium.
     */
    private fun updateBackupUi() {
        val prefs = ApplicationPreferences.getInstance()
        if (prefs.isAutoBackup()) {
            backupStateText?.text = getString(R.string.backup_sync_enabled)
            if (BillingUtils.isPremium()) {
                premiumBadge?.visibility = View.GONE
            } else {
                premiumBadge?.visibility = View.VISIBLE
            }
        } else {
            backupStateText?.text = getString(R.string.backup_sync_disabled)
            premiumBadge?.visibility = View.GONE
        }
        // Rendering the status afterwards keeps the message line in step with the new toggle
        // state.
        updateBackupStatus()
    }

    private fun onSyncNowClicked(v: View) {
        presenter?.openSubscriptions()
    }

    private fun onSyncNowAltClicked(v: View) {
        presenter?.openSubscriptions()
    }

    private fun ignoreClick(v: View?) {

    }

    private fun onRetryClicked(v: View) {
        presenter?.showLoginScreen()
    }

    private fun onBackupRequested(v: View?) {
        presenter?.signOut()
        onPresenterRefresh()
    }

    /**
     * Shares the billing manager's debug string through the share sheet; the value returned is
     * always true.
     */
    private fun copyAccountId(): Boolean {
        Utils.shareText(this, BillingManager.getInstance().toDebugString())
        return true
    }

    private fun openShoppingFromInfo() {
        ShoppingDialog.show(this, "MyAccount")
    }

    private fun ignoreInfoClose() {
    }

    private fun openLink(url: String) {
        Utils.openUrl(this, url)
    }

    /**
     * Checks run in order: backup off only re-renders; a backup already running shows
     * ALREADY_RUNNING; no network shows NETWORK_ERROR; otherwise the status becomes IN_PROGRESS
     * and the service is started.
     */
    private fun startBackup() {
        val prefs = ApplicationPreferences.getInstance()
        if (!prefs.isAutoBackup()) {
            updateBackupStatus()
            return
        }
        if (RCloudFirebase.getInstance().isBackupInProgress()) {
            setBackupStatus(BackupStatusMessageType.ALREADY_RUNNING)
            return
        }
        if (!Utils.Network.isNetworkAvailable(this)) {
            setBackupStatus(BackupStatusMessageType.NETWORK_ERROR)
            return
        }
        setBackupStatus(BackupStatusMessageType.IN_PROGRESS)
        // Registers the callback here as well, so the result is delivered even if startBackup runs
        // outside the onStart/onStop window.
        StartBackupService.addCallback(backupCallback)
        StartBackupService.startIfNeeded()
    }

    /**
     * Maps each service outcome to a status; success becomes NO_APPOINTMENTS, which
     * updateBackupStatus clears and then shows as the pending or idle text.
     */
    private val backupCallback = object : StartBackupService.BackupSynchCallBack {
        override fun onSuccess() {
            postBackupStatus(BackupStatusMessageType.NO_APPOINTMENTS)
        }

        override fun onAlreadyRunning() {
            postBackupStatus(BackupStatusMessageType.ALREADY_RUNNING)
        }

        override fun onFailed() {
            postBackupStatus(BackupStatusMessageType.ERROR)
        }

        override fun onNotLoggedIn() {
            postBackupStatus(BackupStatusMessageType.NOT_LOGGED_IN)
        }
    }

    private fun postBackupStatus(status: BackupStatusMessageType) {
        setBackupStatus(status)
    }

    /**
     * The field is written at once on the calling thread; runOnUiThread runs the render right away
     * on the UI thread and posts it from any other thread.
     */
    private fun setBackupStatus(status: BackupStatusMessageType) {
        backupStatus = status
        runOnUiThread {
            updateBackupStatus()
        }
    }

    /**
     * Priority from top to bottom: row hidden, database read failure, auto backup off, backup in
     * progress, then the stored status, and last the pending count. For example, with status NONE
     * and 3 pending, the pending text with "3" is shown and the icon is visible; with 0 pending,
     * the idle text is shown and the icon hidden.
     */
    private fun updateBackupStatus() {
        val messageView = backupMessageText ?: return
        val iconView = backupIcon ?: return
        if (backupRow == null || backupRow?.visibility != View.VISIBLE) {
            messageView.visibility = View.GONE
            iconView.visibility = View.GONE
            return
        }

        val prefs = ApplicationPreferences.getInstance()
        // Failing to read the count is shown as "not working" and stops rendering, whatever
        // backupStatus holds.
        val pendingCount = try {
            AppointmentsDBHelper.getInstance().countUnuploadedAppointments()
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "Error while reading pending backup stats")
            messageView.visibility = View.VISIBLE
            messageView.text = getString(R.string.backup_sync_not_working)
            iconView.visibility = View.GONE
            return
        }

        if (!prefs.isAutoBackup()) {
            messageView.visibility = View.VISIBLE
            messageView.text = getString(R.string.backup_sync_disabled_message)
            iconView.visibility = View.GONE
            return
        }

        // A running backup takes priority over any stored error, so stale errors are hidden while
        // work is in progress.
        if (RCloudFirebase.getInstance().isBackupInProgress() || backupStatus == BackupStatusMessageType.IN_PROGRESS) {
            messageView.visibility = View.VISIBLE
            messageView.text = getString(R.string.backup_sync_waiting)
            iconView.visibility = View.GONE
            return
        }

        when (backupStatus) {
            BackupStatusMessageType.ERROR -> {
                messageView.visibility = View.VISIBLE
                messageView.text = getString(R.string.backup_sync_not_working)
                // The retry icon appears only when there is something left to upload.
                iconView.visibility = if (pendingCount > 0) View.VISIBLE else View.GONE
                return
            }
            BackupStatusMessageType.ALREADY_RUNNING -> {
                messageView.visibility = View.VISIBLE
                messageView.text = getString(R.string.backup_sync_waiting)
                iconView.visibility = View.GONE
                // This state is shown once and reset, so the next render falls through to the
                // pending or idle text.
                backupStatus = BackupStatusMessageType.NONE
                return
            }
            BackupStatusMessageType.NOT_LOGGED_IN -> {
                messageView.visibility = View.VISIBLE
                messageView.text = getString(R.string.backup_sync_not_logged_in)
                iconView.visibility = if (pendingCount > 0) View.VISIBLE else View.GONE
                return
            }
            BackupStatusMessageType.NETWORK_ERROR -> {
                messageView.visibility = View.VISIBLE
                messageView.text = getString(R.string.backup_sync_no_network)
                iconView.visibility = if (pendingCount > 0) View.VISIBLE else View.GONE
                return
            }
            BackupStatusMessageType.NO_APPOINTMENTS -> {
                // Reset, then fall through to the normal pending or idle rendering below.
                backupStatus = BackupStatusMessageType.NONE
            }
            else -> {
            }
        }

        messageView.visibility = View.VISIBLE
        messageView.text = if (pendingCount > 0) {
            getString(R.string.backup_sync_pending, pendingCount.toString())
        } else {
            getString(R.string.backup_sync_idle)
        }
        iconView.visibility = if (pendingCount > 0) View.VISIBLE else View.GONE
        // Reaching this point consumes any one-shot status, so a later render starts again from
        // NONE.
        backupStatus = BackupStatusMessageType.NONE
    }

}
