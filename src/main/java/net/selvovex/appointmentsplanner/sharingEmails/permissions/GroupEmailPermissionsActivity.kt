/*
 * Lets the creator of a sharing group change what one shared email address may do with the group's
 * appointments, and which appointment fields are hidden from it. The start helper passes the group
 * id, email and group name as extras. initViews binds the views, sets up window insets and shows a
 * progress dialog, then runs loadGroup on the IO dispatcher. loadGroup finds the group and email
 * in ApplicationPreferences and, back on the main thread, either closes the screen or fills the
 * spinners and switches. The save button copies the controls back into the EmailItem, works out
 * canEdit and sends the item through RCloudFirebase.updateEmailInGroup.
 */
package net.selvovex.appointmentsplanner.sharingEmails.permissions

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils

class GroupEmailPermissionsActivity : BaseActivity() {

    companion object {
        /**
         * The extra keys "group", "email" and "group_name" must match the keys read by
         * getGroupIdExtra, getEmailExtra and getGroupNameExtra.
         */
        fun start(activity: BaseActivity, group: String, name: String, email: String) {
            val starter = Intent(activity, GroupEmailPermissionsActivity::class.java)
            starter.putExtra("group", group)
            starter.putExtra("email", email)
            starter.putExtra("group_name", name)
            activity.startActivity(starter)
        }
    }

    /**
     * Shown while loading and saving; the lambda passed to RProgressDialog.create finishes the
     * activity.
     */
    private var progressDialog: ProgressDialog? = null
    private var rootView: View? = null
    private var loadingView: View? = null
    private var contentView: View? = null
    private var retryView: View? = null
    private var actionButton: View? = null
    /**
     * Both are assigned by loadGroup on an IO thread and stay null until it finds them; the save
     * handler dereferences them with !! when calling updateEmailInGroup.
     */
    private var groupItem: MyGroupItem? = null
    private var emailItem: EmailItem? = null
    private var addEditSpinner: Spinner? = null
    private var deleteSpinner: Spinner? = null
    private var editSpinner: Spinner? = null
    private var titleSwitch: SwitchCompat? = null
    private var numberSwitch: SwitchCompat? = null
    private var descriptionSwitch: SwitchCompat? = null
    private var addressSwitch: SwitchCompat? = null
    private var priceSwitch: SwitchCompat? = null
    /**
     * The content view's padding as first laid out, captured once in setupInsets; the inset is
     * always added to these saved values, so repeated inset callbacks never stack (bottom 16 with
     * inset 48 gives 64 every time).
     */
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0
    /**
     * The button's margin before any inset was added, saved once; buttonMarginSaved guards the
     * save, so whichever of setupInsets or applyButtonMargin runs first records it.
     */
    private var buttonBottomMargin = 0
    private var insetsListenerSet = false
    private var buttonMarginSaved = false
    /**
     * The latest navigation bar bottom inset, 0 until the insets listener first runs.
     */
    private var insetsBottom = 0

    private fun initViews() {
        val toolbar = findViewById<View>(R.id.my_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        rootView = findViewById(R.id.root_layout)
        loadingView = findViewById(R.id.loading_view)
        contentView = findViewById(R.id.content_view)
        retryView = findViewById(R.id.retry)
        actionButton = findViewById(R.id.button_save)
        addEditSpinner = findViewById(R.id.add_edit_spinner)
        deleteSpinner = findViewById(R.id.delete_spinner)
        editSpinner = findViewById(R.id.edit_spinner)
        titleSwitch = findViewById(R.id.switch_title)
        numberSwitch = findViewById(R.id.switch_number)
        descriptionSwitch = findViewById(R.id.switch_description)
        addressSwitch = findViewById(R.id.switch_address)
        priceSwitch = findViewById(R.id.switch_price)
        val textView = findViewById<TextView>(R.id.info_text)
        textView.text = getString(R.string.email_share_permissions_settings, getGroupNameExtra(), getEmailExtra())

        setupInsets()

        // Stays up until loadGroup hides it on the main thread.
        progressDialog = RProgressDialog.create(this, getString(R.string.please_wait), true) {
            finish()
        }
        progressDialog?.show()

        // Reads every control back into the loaded EmailItem before saving; if emailItem is null
        // the let block is skipped.
        actionButton?.setOnClickListener {
            progressDialog?.show()
            emailItem?.let { item ->
                // Spinner positions: 0 = all appointments, 1 = own appointments only, 2 = none
                item.allowAddNewAppointments = addEditSpinner?.selectedItemPosition == 0
                // Positions 0 and 1 both allow editing one's own appointments; only 0 allows
                // others'. For example, position 1 gives allowEditOthersAppointments false and
                // allowEditHisAppointments true. The add spinner has no own-only case, so any
                // position but 0 disallows adding.
                item.allowEditOthersAppointments = editSpinner?.selectedItemPosition == 0
                item.allowEditHisAppointments = editSpinner?.selectedItemPosition != 2
                item.allowDeleteOthersAppointments = deleteSpinner?.selectedItemPosition == 0
                item.allowDeleteHisAppointments = deleteSpinner?.selectedItemPosition != 2

                // A checked switch means the field is confidential, that is, hidden from this
                // email.
                item.isTitleConfidential = titleSwitch?.isChecked == true
                item.isNumberConfidential = numberSwitch?.isChecked == true
                item.isDescriptionConfidential = descriptionSwitch?.isChecked == true
                item.isPriceConfidential = priceSwitch?.isChecked == true
                item.isAddressConfidential = addressSwitch?.isChecked == true

                // canEdit is true only when all five allow flags are true and no field is
                // confidential; one checked switch is enough to make it false.
                item.canEdit = item.allowAddNewAppointments && item.allowDeleteHisAppointments && item.allowDeleteOthersAppointments &&
                        item.allowEditHisAppointments && item.allowEditOthersAppointments && !item.isTitleConfidential &&
                        !item.isNumberConfidential && !item.isDescriptionConfidential && !item.isPriceConfidential &&
                        !item.isAddressConfidential
            }
            // On success the screen closes after a toast; on failure showError keeps it open with
            // the retry view.
            RCloudFirebase.getInstance().updateEmailInGroup(groupItem!!, emailItem!!) { result ->
                if (result) {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.email_group_permissions_settings_saved,
                            getEmailExtra()
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                    progressDialog?.dismiss()
                    finish()
                } else {
                    showError()
                }
            }
        }

        // The lookup runs off the main thread; loadGroup switches back to Main for every UI
        // change.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                loadGroup()
            }
        }
    }

    /**
     * Adds the inset to the saved bottom padding, not to the current padding.
     */
    private fun applyBottomPadding(insetBottom: Int) {
        contentView?.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + insetBottom)
    }

    /**
     * orEmpty turns a missing extra into an empty string instead of null.
     */
    private fun getEmailExtra(): String {
        return intent?.getStringExtra("email").orEmpty()
    }

    private fun getGroupIdExtra(): String {
        return intent?.getStringExtra("group").orEmpty()
    }

    private fun getGroupNameExtra(): String {
        return intent?.getStringExtra("group_name").orEmpty()
    }

    /**
     * The admin check compares the stored user email with the group's createdBy. It is decided
     * before the email is looked at, so a non-admin is closed with a generic error even when the
     * email exists in the group.
     */
    private suspend fun loadGroup() {
        groupItem = ApplicationPreferences.getInstance().groups?.firstOrNull { it.groupId == getGroupIdExtra() }
        val isGroupAdmin = ApplicationPreferences.getInstance().userEmail == groupItem?.createdBy
        emailItem = groupItem?.emails?.firstOrNull { it.email == getEmailExtra() }
        // hide rather than dismiss keeps the dialog reusable, because the save button shows it
        // again.
        withContext(Dispatchers.Main) {
            getProgressDialog()?.hide()
            if (!isGroupAdmin) {
                Toast.makeText(this@GroupEmailPermissionsActivity, getString(R.string.error_occured), Toast.LENGTH_LONG)
                    .show()
                finish()
            } else if (emailItem != null) {
                populateFields()
            } else {
                Toast.makeText(this@GroupEmailPermissionsActivity, getString(R.string.error_try_again), Toast.LENGTH_LONG)
                    .show()
                finish()
            }
        }
    }

    /**
     * Called only from the retry button. It shows the content view when a network is available and
     * rebuilds the error view otherwise. Any throwable is printed and swallowed.
     */
    private fun loadIfOnline() {
        try {
            if (Utils.Network.isNetworkAvailable(this)) {
                showContent()
            } else {
                showError()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Reverses the save mapping; canEdit true forces position 0 in every spinner. For example,
     * allowDeleteHis true, allowDeleteOthers false and canEdit false selects 1, and both false
     * selects 2. The add spinner only ever gets 0 or 1.
     */
    private fun populateFields() {
        addEditSpinner?.setSelection(
            when {
                emailItem?.allowAddNewAppointments == true || emailItem?.canEdit == true -> 0
                else -> 1
            }
        )
        deleteSpinner?.setSelection(
            when {
                (emailItem?.allowDeleteHisAppointments == true && emailItem?.allowDeleteOthersAppointments == true) ||
                        emailItem?.canEdit == true -> 0
                emailItem?.allowDeleteHisAppointments == true -> 1
                else -> 2
            }
        )
        deleteSpinner?.setSelection(
            when {
                (emailItem?.allowDeleteHisAppointments == true && emailItem?.allowDeleteOthersAppointments == true) ||
                        emailItem?.canEdit == true -> 0
                emailItem?.allowDeleteHisAppointments == true -> 1
                else -> 2
            }
        )
        editSpinner?.setSelection(
            when {
                (emailItem?.allowEditHisAppointments == true && emailItem?.allowEditOthersAppointments == true) ||
                        emailItem?.canEdit == true -> 0
                emailItem?.allowEditHisAppointments == true -> 1
                else -> 2
            }
        )
        // With a null emailItem every comparison is false, so all switches end unchecked.
        titleSwitch?.isChecked = emailItem?.isTitleConfidential == true
        numberSwitch?.isChecked = emailItem?.isNumberConfidential == true
        descriptionSwitch?.isChecked = emailItem?.isDescriptionConfidential == true
        addressSwitch?.isChecked = emailItem?.isAddressConfidential == true
        priceSwitch?.isChecked = emailItem?.isPriceConfidential == true
    }

    /**
     * Needs contentView bound first, so it is called from initViews after the findViewById calls.
     */
    private fun setupInsets() {
        val contentView = contentView ?: return
        // The original padding is captured and the listener attached only once. requestApplyInsets
        // asks for an inset pass so the listener runs without waiting for a layout change.
        if (!insetsListenerSet) {
            paddingLeft = contentView.paddingLeft
            paddingTop = contentView.paddingTop
            paddingRight = contentView.paddingRight
            paddingBottom = contentView.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
                insetsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                applyBottomPadding(insetsBottom)
                applyButtonMargin(insetsBottom)
                insets
            }
            insetsListenerSet = true
            contentView.requestApplyInsets()
        }
        // The button may not have margin layout params; in that case no margin is saved or
        // applied.
        val buttonParams = actionButton?.layoutParams as? ViewGroup.MarginLayoutParams
        if (!buttonMarginSaved && buttonParams != null) {
            buttonBottomMargin = buttonParams.bottomMargin
            buttonMarginSaved = true
        }
        // Applies the last known inset, 0 on the first call, until the listener reports the real
        // value.
        applyBottomPadding(insetsBottom)
        applyButtonMargin(insetsBottom)
    }

    /**
     * Swaps the loading view for the form. The save button is dimmed and disabled, then re-enabled
     * after 500 ms.
     */
    private fun showContent() {
        progressDialog?.hide()
        loadingView?.setVisibility(View.GONE)
        contentView?.setVisibility(View.VISIBLE)

        actionButton?.alpha = 0.6f
        actionButton?.isEnabled = false
        actionButton?.postDelayed(
            Runnable {
                actionButton?.isEnabled = true
                actionButton?.alpha = 1.0f
            },
            500
        )
    }

    /**
     * Example: saved margin 24 with inset 48 gives a target of 72. setLayoutParams is called only
     * when the margin actually changes, which avoids extra layout passes on identical callbacks.
     */
    private fun applyButtonMargin(insetBottom: Int) {
        val params = actionButton?.layoutParams as? ViewGroup.MarginLayoutParams
            ?: return
        if (!buttonMarginSaved) {
            buttonBottomMargin = params.bottomMargin
            buttonMarginSaved = true
        }
        val target = buttonBottomMargin + insetBottom
        if (params.bottomMargin != target) {
            params.bottomMargin = target
            actionButton?.setLayoutParams(params)
        }
    }

    /**
     * Used by loadGroup to hide the dialog from its coroutine.
     */
    fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    /**
     * Requires rootView to be bound, since it is dereferenced with !! for the Snackbar.
     */
    fun showError() {
        progressDialog?.hide()
        Snackbar.make(rootView!!, getString(R.string.error_try_again), Snackbar.LENGTH_LONG).show()
        loadingView?.setVisibility(View.VISIBLE)
        // Each call replaces the previous retry listener. A tap shows the dialog and waits 500 ms
        // before checking the network.
        retryView?.setOnClickListener {
            progressDialog?.show()
            retryView?.postDelayed(
                Runnable {
                    loadIfOnline()
                },
                500
            )
        }
        contentView?.setVisibility(View.GONE)
    }

    /**
     * The layout must be set before initViews, because every view is found with findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_email_permissions_activity)
        initViews()
    }

    /**
     * The toolbar's up arrow is treated as back, and the superclass result is still returned.
     */
    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
