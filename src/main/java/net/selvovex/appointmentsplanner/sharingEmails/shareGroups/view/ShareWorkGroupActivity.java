/*
 * Runs the share-groups screen and acts as the view for ShareWorkGroupPresenter. onCreate sets the
 * layout, then initViews wires the toolbar, floating button, tutorial button, list adapter and
 * progress dialog before it creates the presenter with this activity and starts it. From then on
 * the presenter drives progress, the list or empty-state toggle, dialogs and toasts through the
 * ViewOps callbacks. Adapter events (delete, join) and confirmed dialogs are passed on to the
 * presenter. The navigation-bar bottom inset is added to the list's original bottom padding and to
 * the button's original bottom margin, each saved once, so repeated inset passes never stack.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.dialogs.InputTextDialog;
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog;
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog;
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view.AllowedEmailActivity;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.ShareWorkGroupMVP;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.presenter.ShareWorkGroupPresenter;
import net.selvovex.appointmentsplanner.sharingEmails.tutorial.ShareWorkTutorialActivity;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;

public class ShareWorkGroupActivity extends BaseActivity implements View.OnClickListener,
        SharingWorkAdapter.DeleteClickedListener, ShareWorkGroupMVP.ViewOps, SharingWorkAdapter.JoinGroupListener, View.OnLongClickListener {

    private ShareWorkGroupMVP.PresenterOps presenter;

    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    protected ProgressDialog progressDialog;
    private SharingWorkAdapter groupAdapter;

    private View anchorView;

    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;

	/**
	 * The list's original bottom padding and the button's original bottom margin; the flags make
	 * sure each is captured once, before any inset is added, and bottomInset keeps the last inset
	 * so it can be applied again.
	 */
	private int recyclerBottomPadding;
	private int fabBottomMargin;
	private boolean insetsApplied = false;
	private boolean fabMarginSaved = false;
	private int bottomInset = 0;

	private void initViews() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emptyImage = findViewById(R.id.empty_image);
        emptyText = findViewById(R.id.empty_text);
        emptyView = findViewById(R.id.empty_gorup_view);

        findViewById(R.id.btnTutorial).setOnClickListener(this);

        anchorView = findViewById(R.id.anchorView);
		fab = findViewById(R.id.fab);
		// The button's clicks go to onFabClicked, not onClick, so the fab branch in onClick never
		// runs for it.
		fab.setOnClickListener(this::onFabClicked);

        // The activity is passed for all four constructor arguments, matching the adapter listener
        // interfaces it implements.
        groupAdapter = new SharingWorkAdapter(this, this, this, this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setAdapter(groupAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
	    // Has to run after recyclerView and fab are assigned; earlier, both null checks in
	    // updateInsets would skip and nothing would be saved.
	    updateInsets();

        // Cancelling this dialog closes the whole screen through onProgressCancelled.
        progressDialog = RProgressDialog.create(this, getString(R.string.please_wait), true, this::onProgressCancelled);

        // Created only after every view field is set, so callbacks made from start find the views
        // and the progress dialog ready.
        presenter = new ShareWorkGroupPresenter(this, this);
        presenter.start();

        AnalyticsManager.INSTANCE.logGroupsOpen();
	}

    private void onFabClicked(View view) {
	    onAddGroupClicked();
    }

    private void onProgressCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onDelete(MyGroupItem groupItem) {
        presenter.removeGroup(groupItem);
    }

    @Override
    public void showCreateGroupDialog() {
        InputTextDialog.showSimpleInputDialog(this, getString(R.string.create_new_group), getString(R.string.create), new InputTextDialog.InputTextCallBack() {
            @Override
            public void onInputConfirmed(String text, String value, AlertDialog alertDialog) {
                presenter.createGroup(alertDialog, text);
            }

            @Override
            public void onCancel() {
                // Dismisses the progress dialog when the input is cancelled, in case it was left
                // showing.
                hideProgress();
            }
        });
    }

    @Override
    public void showInfoButton() {

        showInfoButton(this::onInfoClicked);
    }

    /**
     * Resets the cloud timestamps and calls deleteAll on the temporary appointments helper; it is
     * static with a View parameter so it fits a click-listener method reference.
     */
    private static void clearLocalData(View anchorView) {

	    RCloudFirebase.Companion.getInstance().resetTimestamps();
	    TempAppointmentsDBHelper.getInstance().deleteAll();
    }

    // Pads the list and lifts the FAB above the system bars
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
	    // Example: original padding 16 and a 48 nav-bar inset give padding 64; since the saved
	    // base is used rather than the current padding, a second pass still gives 64.
	    int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
	    // Kept so updateInsets can apply the same margin again later.
	    bottomInset = bottom;
	    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), recyclerBottomPadding + bottom);
	    applyBottomMargin(bottom);
	    // Returning the insets unchanged leaves them unconsumed for other views.
	    return insets;
    }

    private void signIn(View view) {

        RFirebaseAuth.Companion.getInstance().signInWithGoogle(this);
    }

    private void showAddOrJoinDialog(View view) {
	    ShoppingDialog.show(ShareWorkGroupActivity.this, "GroupsAddOrJoinGroup");
    }

    /**
     * Listener that does nothing, used for one button of the empty-state info dialog.
     */
    private static void doNothing(View view) {

    }


    private void onInfoClicked(View view) {
	    presenter.onInfoClicked();
    }

    private void updateInsets() {
	    // The guard registers the listener once and reads the original padding before any inset
	    // padding has been added to it.
	    if(recyclerView != null && !insetsApplied) {
		    recyclerBottomPadding = recyclerView.getPaddingBottom();
		    ViewCompat.setOnApplyWindowInsetsListener(recyclerView, this::onApplyWindowInsets);
		    recyclerView.requestApplyInsets();
		    insetsApplied = true;
	    }
	    if(fab != null && !fabMarginSaved) {
		    final ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
		    // The margin is read only when the params support margins; otherwise the button keeps
		    // its layout untouched.
		    if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
			    fabBottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
			    fabMarginSaved = true;
		    }
	    }
	    // Reapplies the last known inset, which is zero before the first inset pass.
	    applyBottomMargin(bottomInset);
    }

    public void showInfoMessage(String message) {
        InfoDialog.showMessage(this, message);
    }

    @Override
    public void onJoinGroup(MyGroupItem groupItem) {

        presenter.selectGroup(groupItem);
    }

    @Override
    public void confirmLeaveGroup(final MyGroupItem groupItem) {
        YesNoDialog.showMessage(this, getString(R.string.are_you_sure_leave_group), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.leaveGroup(groupItem);
            }
        });
    }

    @Override
    public void onPresenterStart() {
        super.onPresenterStart();
        // Starts the presenter again whenever the base class signals, in addition to the first
        // start in initViews.
        presenter.start();
    }

    private void showProgressMessage(String message) {
        // Any failure while showing the dialog is caught and logged, so a progress display cannot
        // crash the screen.
        try {
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in CloudBackupActivity in showProgressBar");
        }
    }

    public void onAddGroupClicked() {
        presenter.onAddGroupClicked();
    }

    @Override
    public void confirmDeleteOrDeclineGroup(final MyGroupItem groupItem) {

        // The prompt depends on whether the group's creator equals the signed-in email: a delete
        // question for the user's own groups, the leave question otherwise; both confirm through
        // deleteOrDeclineGroup.
        YesNoDialog.showMessage(this, getString(groupItem.getCreatedBy().equals(ApplicationPreferences.getInstance().getUserEmail()) ? R.string.delete_group_question : R.string.are_you_sure_leave_group), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteOrDeclineGroup(groupItem);
            }
        });
    }

    public void startTutorial() {
        Intent intent = new Intent(this, ShareWorkTutorialActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        {
            // Only the tutorial button acts here; the fab id branch is empty because that button
            // has its own listener.
            if (id == R.id.fab) {
                // handled by onFabClicked
            } else if (id == R.id.btnTutorial) {
                startTutorial();
            }
        }
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void showProgress() {

        showProgressMessage(getString(R.string.please_wait));
    }

    @Override
    public void confirmSignIn() {

        // Only the sign-in choice gets a listener, and it starts Google sign-in.
        View.OnClickListener yesListener = this::signIn;

        YesNoDialog.showWithLabels(this, null, getString(R.string.share_sign_in_message),
                getString(R.string.close), getString(R.string.sign_in_with_google), yesListener);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showSnackbarError() {
        // On error, progress is hidden, a long snackbar is anchored to anchorView and the screen
        // switches to the empty state with the error icon and text.
        hideProgress();
        Snackbar.make(anchorView, getString(R.string.general_error), Snackbar.LENGTH_LONG).show();
        showEmptyState(R.drawable.ic_error_black_24dp, getString(R.string.general_error));
    }


    @Override
    public void showToast(String mesage) {
        Toast.makeText(this, mesage, Toast.LENGTH_LONG).show();
    }

    @Override
    public SharingWorkAdapter getAdapter() {
        return groupAdapter;
    }

    @Override
    public void showList() {
        // showList and showEmptyState set visibility in opposite ways, so after either call just
        // one of the list and the empty view is visible.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmptyState(int emptyImageResourceId, String emptyTextMessage) {
        emptyView.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(emptyImageResourceId);
        emptyText.setText(emptyTextMessage);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showMessageRes(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void showInfoDialog(int resId, boolean isEmptyState) {
        // The empty state gets a full dialog whose two labelled buttons take one listener that
        // opens the add-or-join dialog and one that does nothing; otherwise a plain message dialog
        // is shown.
        if(isEmptyState) {
            InfoDialog.showFullDialog(ShareWorkGroupActivity.this, null, getString(resId),
                    getString(R.string.go_premium), getString(R.string.join), this::showAddOrJoinDialog, ShareWorkGroupActivity::doNothing);
        }else {
            showInfoMessage(getString(resId));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Groups reload only after the allowed-email screen returns RESULT_OK for its own request
        // code.
        if (requestCode == AllowedEmailActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            presenter.refreshGroups();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up any views.
		setContentView(R.layout.activity_group_of_shares);

		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back, and the item is still passed to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onLongClick(View view) {

        // A long click asks for confirmation, and confirming runs clearLocalData.
        YesNoDialog.showMessage(this, getString(R.string.clear_local_data), ShareWorkGroupActivity::clearLocalData);
        return true;
    }

    @Override
    public void openTutorial() {
        startActivity(new Intent(this, ShareWorkTutorialActivity.class));
        // startActivity returns right away, so the presenter hears onTutorialClosed straight after
        // the launch and not when the tutorial ends.
        presenter.onTutorialClosed();
    }

	private void applyBottomMargin(int inset) {
		// The button is null until initViews assigns it, so inset passes before that do nothing.
		if(fab == null) return;
		final ViewGroup.LayoutParams params = fab.getLayoutParams();
		if(params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
			// Captures the original margin here if updateInsets did not do it first.
			if(!fabMarginSaved) {
				fabBottomMargin = lp.bottomMargin;
				fabMarginSaved = true;
			}
			// Example: base margin 16 plus inset 48 gives 64; the params are set again only when
			// the value changes, which avoids needless relayouts.
			int newBottom = fabBottomMargin + inset;
			if(lp.bottomMargin != newBottom) {
				lp.bottomMargin = newBottom;
				fab.setLayoutParams(lp);
			}
		}
	}



}
