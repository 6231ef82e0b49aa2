/*
 * Shows a group's allowed email addresses in a RecyclerView, lets the user add or remove
 * addresses, change their permissions and rename the group. initViews wires the views and builds
 * the adapter and an AllowedEmailPresenter, then calls presenter.addEmail with the group id from
 * the launching intent's GROUP_ID_KEY extra. The presenter calls back through the
 * AllowedEmailMVP.ViewOps methods, which drive one shared ProgressDialog, an empty-state view and
 * input dialogs. Row actions from the adapter arrive through AllowedGroupCallback and go straight
 * to the presenter. The bottom navigation-bar inset is tracked in fields, so the list padding and
 * the add button's margin are always the layout's own value plus the current inset.
 */
package net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import kotlin.Unit;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.dialogs.InputTextDialog;
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog;
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.AllowedEmailMVP;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.presenter.AllowedEmailPresenter;
import net.selvovex.appointmentsplanner.sharingEmails.permissions.GroupEmailPermissionsActivity;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class AllowedEmailActivity extends BaseActivity implements View.OnClickListener, AllowedEmailAdapter.AllowedGroupCallback, AllowedEmailMVP.ViewOps {

    /**
     * initViews and reloadGroup read the group id from the launching intent's extras under this
     * key, so the intent must carry extras.
     */
    public static String         GROUP_ID_KEY = "group_id";
    public static int            REQUEST_CODE = 1844;

    private AllowedEmailMVP.PresenterOps presenter;
    private AllowedEmailAdapter  adapter;

    private RecyclerView         recyclerView;
    private FloatingActionButton addButton;
    private View                 emptyView;
    private ImageView            emptyImage;
    private TextView             emptyText;
    private View                 anchorView;
    protected ProgressDialog     progressDialog;
    /**
     * insetsListenerSet and marginCaptured make setupInsets record the layout's own bottom padding
     * and button margin only once, so later inset passes add to those base values instead of
     * compounding.
     */
    private boolean              insetsListenerSet = false;
    private int                  basePaddingBottom;
    private boolean              marginCaptured = false;
    private int                  baseBottomMargin;
    /**
     * Latest navigation-bar bottom inset, kept so showAddDialog and setupInsets can reapply it
     * without waiting for a new insets pass.
     */
    private int                  bottomInset = 0;

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        emptyImage          = findViewById(R.id.empty_view_image);
        emptyText           = findViewById(R.id.empty_view_text);
        emptyView           = findViewById(R.id.empty_view);

        findViewById(R.id.card_rename_group).setOnClickListener(this);
        findViewById(R.id.card_share_with).setOnClickListener(this);

        anchorView          = findViewById(R.id.coordinatorLayout);
        addButton           = findViewById(R.id.fab);
        // The FAB is handled here rather than through onClick, whose fab branch does nothing;
        // tapping it asks the presenter to loadEmails.
        addButton.setOnClickListener(v -> this.onAddEmail());

        adapter             = new AllowedEmailAdapter(this, this);
        recyclerView        = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs after addButton and recyclerView are found, because setupInsets skips null views
        // and is only called here.
        setupInsets();

        // The dialog is created once and reused by showProgressMessage and showEmptyView; the
        // callback given here finishes the activity.
        progressDialog = RProgressDialog.create(this, getString(R.string.manage_waiting), true, dialog -> AllowedEmailActivity.this.finish());

        presenter = new AllowedEmailPresenter(this, this);
        // presenter must be assigned before this first load, since every ViewOps callback below
        // goes through it.
        presenter.addEmail(getIntent().getExtras().getString(GROUP_ID_KEY));
    }

    private void reloadGroup(){
        try {
            // A reload posted by showProgress can fire after the activity is destroyed, so it
            // returns early instead of touching the presenter.
            if (isDestroyed())
                return;

            presenter.addEmail(getIntent().getExtras().getString(GROUP_ID_KEY));
        } catch (Throwable e){
            RLogger.logException(e);
        }
    }

    // Keeps the list and the add button clear of the bottom system inset.
    private androidx.core.view.WindowInsetsCompat applyWindowInsets(View v, androidx.core.view.WindowInsetsCompat insets) {
        // Example: a 48 px inset with a base padding of 16 gives the list 64 px; a later pass with
        // inset 0 restores 16, because the base is stored rather than read back from the view.
        final int bottomInset = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom;
        // The local shadows the field; storing it lets applyBottomInset be rerun later with the
        // same value.
        this.bottomInset = bottomInset;
        v.setPadding(
                v.getPaddingLeft(),
                v.getPaddingTop(),
                v.getPaddingRight(),
                basePaddingBottom + bottomInset
        );
        applyBottomInset(bottomInset);
        return insets;
    }

    private void onAddEmailClicked(View view) {
        // Reached from the upgrade button of the dialog built in setItemChecked.
        ShoppingDialog.show(this, "GroupsAddEmail");
    }

    /**
     * Cancel action for the dialog built in setItemChecked; it does nothing itself.
     */
    private static void doNothing(View view) {

    }

    private void setupInsets() {
        if (recyclerView != null && !insetsListenerSet) {
            basePaddingBottom = recyclerView.getPaddingBottom();
            // The listener is attached to recyclerView but also moves addButton through
            // applyBottomInset; requestApplyInsets asks for a pass now instead of waiting for the
            // next layout change.
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(recyclerView, this::applyWindowInsets);
            recyclerView.requestApplyInsets();
            insetsListenerSet = true;
        }
        if (addButton != null && !marginCaptured) {
            android.view.ViewGroup.LayoutParams lp = addButton.getLayoutParams();
            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                baseBottomMargin = ((android.view.ViewGroup.MarginLayoutParams) lp).bottomMargin;
                marginCaptured = true;
            }
        }
        // Applies the inset already known (0 before the first pass) so the button margin is set
        // even before the listener fires.
        applyBottomInset(bottomInset);
    }

    private void applyBottomInset(int inset) {
        if (addButton == null) {
            return;
        }
        android.view.ViewGroup.LayoutParams lp = addButton.getLayoutParams();
        if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) lp;
            // Covers a button that had no margin params when setupInsets ran, capturing its base
            // on first use.
            if (!marginCaptured) {
                baseBottomMargin = mlp.bottomMargin;
                marginCaptured = true;
            }
            int desiredBottom = baseBottomMargin + inset;
            // Skips setLayoutParams when nothing changes; with base 16 and inset 48 it sets 64
            // once, and later calls with 48 leave the params alone.
            if (mlp.bottomMargin != desiredBottom) {
                mlp.bottomMargin = desiredBottom;
                addButton.setLayoutParams(mlp);
            }
        }
    }

    public void showInfoMessage(String text) {
        InfoDialog.showMessage(this, text);
    }

    @Override
    public void showEmailOptions(EmailItem eachEmail){
        // Opens the per-email permissions screen for the presenter's selected group, passing its
        // id and name with the chosen address.
        GroupEmailPermissionsActivity.Companion.start(this, presenter.getSelectedGroup().getGroupId(), presenter.getSelectedGroup().getName(), eachEmail.email);
    }

    public  void onAddEmail(){
        presenter.loadEmails();
    }

    @Override
    public void showProgress() {
        // Schedules reloadGroup two seconds later on the list's message queue; no progress UI is
        // shown here.
        recyclerView.postDelayed(AllowedEmailActivity.this::reloadGroup, 2000);
    }

    public void showProgressMessage(String message){

        try {
            // Failures while showing the dialog are logged and swallowed rather than thrown.
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Throwable e){
            RLogger.logExceptionWithMessage(e, "Exception in CloudBackupActivity in showProgressBar");
        }
    }

    @Override
    public void hideProgress() {
        // Prompts for an address; the text is lowercased with Locale.ROOT and trimmed before the
        // presenter sees it, so " Ab " arrives as "ab", and the dialog is handed to the presenter
        // along with it.
        InputTextDialog.showSimpleInputDialog(this, getString(R.string.comment_this_day), getString(R.string.action_add), new InputTextDialog.InputTextCallBack() {
            @Override
            public void onInputConfirmed(String input1, String input2, AlertDialog dialog) {
                presenter.onEmailEntered(dialog, input1.toLowerCase(java.util.Locale.ROOT).trim());
            }

            @Override
            public void onCancel() {
                // Cancelling only dismisses the progress dialog through showEmptyView.
                AllowedEmailActivity.this.showEmptyView();
            }
        });
    }

    @Override
    public void showEmptyView() {
        try {
            // Dismisses the shared progress dialog; the empty-state view is left untouched.
            progressDialog.dismiss();
        } catch (Throwable e){
            RLogger.logExceptionWithMessage(e, "Exception in CloudBackupActivity in showProgressBar");
        }
    }

    @Override
    public void notifyDataChanged() {
        // Shows the shared progress dialog with the waiting text.
        showProgressMessage(getString(R.string.manage_waiting));
    }

    @Override
    public void dismissDialog() {
        // Closes progress, then reports a generic error both as a Snackbar on the coordinator
        // layout and in the empty-state view with the no-data image.
        showEmptyView();
        Snackbar.make(anchorView, this.getString(R.string.error_generic), Snackbar.LENGTH_LONG).show();
        showMessage(R.drawable.no_data, this.getString(R.string.error_generic));
    }

    public void showToast2(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public AllowedEmailAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void finishScreen() {
        // Switches from the empty state to the list.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(int imageResId, String message) {
        emptyView.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(imageResId);
        emptyText.setText(message);
    }

    @Override
    public void showAddDialog() {
        addButton.show();
        // Reapplies the stored inset after showing the button so its margin matches the current
        // navigation bar.
        applyBottomInset(bottomInset);
    }

    @Override
    public void removeItemAt(int messageId) {
        // Shows the string resource as a long Toast; the list is not changed here.
        showToast2(getString(messageId));
    }

    @Override
    public void onRemoveEmail(EmailItem eachEmail) {
        presenter.removeEmail(eachEmail);
    }

    @Override
    public void setItemChecked(int messageId, boolean remove) {
        // With remove true the message gets an upgrade button that opens the shopping dialog and a
        // cancel button; otherwise it is a plain info message.
        if (remove)
            InfoDialog.showFullDialog(this, null, getString(messageId), getString(R.string.menu_upgrade), getString(R.string.action_cancel),this::onAddEmailClicked, AllowedEmailActivity::doNothing);
        else
            showInfoMessage(getString(messageId));
    }

    @Override
    public void onClick(View v) {
        // This activity is never registered as the FAB's click listener, so this branch is empty.
        if (v.getId() == R.id.fab) {
            // the add button has its own listener
        }
        else if (v.getId() == R.id.card_rename_group) {
            InfoDialog.showMessage(this, getString(R.string.allowed_groups_details));
        } else if (v.getId() == R.id.card_share_with) {
            // Rename flow: the dialog is prefilled with the current name, and blank input or input
            // containing '.', '#', '$', '[' or ']' is rejected with a toast while the dialog stays
            // open.
            InputTextDialog.showInputDialogFull(this, getString(R.string.rename_group), getString(R.string.action_done), InputType.TYPE_CLASS_TEXT, presenter.getSelectedGroup().getName(), null, 0, null, new InputTextDialog.InputTextCallBack() {
                @Override
                public void onInputConfirmed(String input1, String input2, AlertDialog dialog) {
                    if (Utils.isBlank(input1))
                        Toast.makeText(AllowedEmailActivity.this, AllowedEmailActivity.this.getString(R.string.group_empty_error), Toast.LENGTH_LONG).show();
                    else if (input1.contains(".") || input1.contains("#") || input1.contains("$") || input1.contains("[") || input1.contains("]"))
                        Toast.makeText(AllowedEmailActivity.this, AllowedEmailActivity.this.getString(R.string.group_forbidden_characters), Toast.LENGTH_LONG).show();
                    else {
                        // Valid input closes the dialog and shows progress until the cloud call
                        // reports back.
                        dialog.dismiss();
                        notifyDataChanged();
                        // The callback dismisses progress first; on success it sets the title to
                        // the new name, updates the in-memory group and sets RESULT_OK for the
                        // caller; it returns Unit.INSTANCE because it implements a Kotlin function
                        // type.
                        RCloudFirebase.Companion.getInstance().renameGroup(presenter.getSelectedGroup(), input1, (sucess) -> {
                            AllowedEmailActivity.this.showEmptyView();
                            if (sucess) {
                                showToast(input1);
                                presenter.getSelectedGroup().setName(input1);
                                setResult(Activity.RESULT_OK);
                            } else
                                Toast.makeText(AllowedEmailActivity.this, AllowedEmailActivity.this.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();

                            return Unit.INSTANCE;
                        });
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_group);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation acts like Back, and the call still falls through to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionChange(EmailItem eachEmail, boolean remove) {
        // Adapter permission actions are forwarded unchanged to the presenter.
        presenter.updatePermission(eachEmail, remove);
    }

    @Override
    public void showToast(String title) {
        // Sets the activity title to the text; the rename flow uses this to show the new group
        // name.
        setTitle(title);
    }
}
