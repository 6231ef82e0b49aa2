package net.selvovex.appointmentsplanner;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.ContextUtils;

/**
 * Base of the app's screens. It shows the screen in the language chosen in the settings, puts a
 * back arrow on the toolbar set as support action bar, passes the lifecycle on to the
 * onPresenter* hooks, keeps MainApplication.currentActivity, and holds the privacy-policy and
 * save-changes dialogs. The progress and
 * banner methods do nothing here; screens that have those views override them.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set before super.onCreate. false leaves the home button to the screen, as the main screen
     * does with its drawer toggle.
     */
    protected boolean showBackArrow = true;

    /**
     * Set before super.onCreate by screens that are opened from another screen of the app.
     */
    protected boolean isChildActivity = false;

    /**
     * Set before super.onCreate by screens that prepare their state before the base creation.
     */
    protected boolean initBeforeCreate = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.Companion.wrapWithLocale(newBase, ApplicationPreferences.getInstance().getLocale()));
    }

    /**
     * Runs after the subclass's onCreate, so the toolbar it set as support action bar gets the
     * arrow.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (showBackArrow && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The back arrow acts as the back key, so a screen's own onBackPressed still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (showBackArrow && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onPresenterStart();
    }

    /**
     * The resumed screen becomes MainApplication.currentActivity, on which billing shows its
     * queued dialogs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.currentActivity = this;
        onPresenterResume();
    }

    @Override
    protected void onPause() {
        onPresenterPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (MainApplication.currentActivity == this) {
            MainApplication.currentActivity = null;
        }
        super.onDestroy();
    }

    public void onPresenterStart() {
    }

    public void onPresenterResume() {
    }

    public void onPresenterPause() {
    }

    /**
     * Not called by the base; screens call it after they change what the presenter shows.
     */
    public void onPresenterRefresh() {
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    public void showProgressBar() {
    }

    public void hideProgressBar() {
    }

    public void showLoadingProgress() {
    }

    public void refreshBanner() {
    }

    public void refreshPremiumState() {
    }

    /**
     * Shows the info button of the screen's layout (R.id.infoButton) and sets what a tap on it
     * does.
     */
    public void showInfoButton(View.OnClickListener onClick) {
        View infoButton = findViewById(R.id.infoButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(onClick);
    }

    /**
     * Tells once, in a bar at the bottom, that the appointments are backed up to the signed-in
     * account; the bar's OK runs onOk. It is marked as shown as soon as it appears.
     */
    public void showInfoBar(View.OnClickListener onOk) {
        Snackbar.make(findViewById(android.R.id.content), R.string.cloud_sync_info, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, onOk)
                .show();
        ApplicationPreferences.getInstance().setCloudSyncInfoShown(true);
    }

    /**
     * Asks the user to accept the privacy policy. Accepting stores the acceptance and then runs
     * onAccepted; declining only closes the dialog. With alwaysShow false and the policy already
     * accepted, onAccepted runs at once without a dialog.
     */
    public void showPrivacyPolicyDialog(View.OnClickListener onAccepted, boolean alwaysShow) {
        if (!alwaysShow && ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy()) {
            onAccepted.onClick(null);
            return;
        }
        YesNoDialog.showWithTwoActions(this, getString(R.string.privacy_policy), getString(R.string.privacy_policy_message),
                getString(R.string.decline), getString(R.string.accept),
                view -> onPrivacyPolicyAccepted(onAccepted, view), null);
    }

    public void showPrivacyPolicy(View.OnClickListener onAccepted) {
        showPrivacyPolicyDialog(onAccepted, true);
    }

    private void onPrivacyPolicyAccepted(View.OnClickListener onAccepted, View view) {
        ApplicationPreferences.getInstance().setAcceptedPrivacyPolicy(true);
        onAccepted.onClick(view);
    }

    /**
     * Asked when leaving a screen with unsaved changes: yes runs onSave, no closes the screen
     * without saving.
     */
    public void showSaveChangesDialog(View.OnClickListener onSave) {
        YesNoDialog.showWithTwoActions(this, null, getString(R.string.save_changes_message),
                getString(R.string.no), getString(R.string.yes), onSave, view -> finish());
    }
}
