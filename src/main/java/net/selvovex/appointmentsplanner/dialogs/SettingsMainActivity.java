/*
 * Settings hub screen that opens the SettingsActivity categories and other settings entries, and
 * shows a consent-options entry only when the consent manager requires it. Results from
 * sub-screens are merged into resultIntent, which is returned to the caller when this screen
 * finishes. On finish, a changed week-start preference or a restart request from a sub-screen
 * relaunches MainActivity in a fresh task. Back and any toolbar item both go through finish().
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.ump.FormError;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.GoogleMobileAdsConsentManager;
import net.selvovex.appointmentsplanner.utils.Utils;

public class SettingsMainActivity extends BaseActivity {

    /**
     * Collects the extras of every sub-screen result, so later results overwrite earlier keys with
     * the same name.
     */
    private final Intent resultIntent = new Intent();
    /**
     * The week-start value captured when the activity is created, compared in finish() to detect a
     * change.
     */
    private boolean initialFirstDaySetting = ApplicationPreferences.getInstance().isStartWeekWithSunday();
    /**
     * Set when any sub-screen returns RESTART_ACTIVITY=true, and never cleared.
     */
    private boolean restartRequested = false;

    /**
     * Each category opens SettingsActivity with EXTRA_CATEGORY 1, 2 or 3, under request code 123,
     * which onActivityResult checks.
     */
    private void openFirstSettingsCategory(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("EXTRA_CATEGORY", 1);
        startActivityForResult(intent, 123);
    }

    private void openSecondSettingsCategory(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("EXTRA_CATEGORY", 2);
        startActivityForResult(intent, 123);
    }

    private void openThirdSettingsCategory(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("EXTRA_CATEGORY", 3);
        startActivityForResult(intent, 123);
    }

    /**
     * The callback is a no-op, so closing that dialog triggers nothing here.
     */
    private void onCreateSettingsClicked(View v) {
        CreateAppointmentSettings.showSettingsDialog(this, SettingsMainActivity::doNothing);
    }

    private void openPrivacyPolicy(View view) {
        Utils.openUrl(this, "https://planner.example/privacy.html");
    }

    /**
     * Form errors are ignored.
     */
    private void onPrivacyOptionsClicked(GoogleMobileAdsConsentManager manger, View view) {
        manger.showConsentForm(this, SettingsMainActivity::ignoreFormError);
    }

    private static void ignoreFormError(FormError formError) {
    }

    private static void doNothing() {
    }

    private void bindClickListeners() {

        findViewById(R.id.settingsCategory1).setOnClickListener(this::openFirstSettingsCategory);

        findViewById(R.id.settingsCategory2).setOnClickListener(this::openSecondSettingsCategory);

        findViewById(R.id.settingsCategory3).setOnClickListener(this::openThirdSettingsCategory);

        findViewById(R.id.settingsCategoryCreateSettings).setOnClickListener(this::onCreateSettingsClicked);

        findViewById(R.id.privacyPolicy).setOnClickListener(this::openPrivacyPolicy);

        // The click listener is attached even when the consent views stay in their default
        // visibility.
        GoogleMobileAdsConsentManager manger = GoogleMobileAdsConsentManager.Companion.getInstance(getApplicationContext());
        if (manger.isPrivacyOptionsRequired()) {
            findViewById(R.id.consent_imageview).setVisibility(View.VISIBLE);
            findViewById(R.id.consent_divider).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.consent_imageview).setOnClickListener((view) -> onPrivacyOptionsClicked(manger,view));
    }

    @Override
    public void finish() {
        // Runs on every exit before any restart decision; what it posts is decided inside
        // RCloudFirebase.
        RCloudFirebase.Companion.getInstance().postSettingsProfileIfNeeded();

        // Restart the main screen when the first day of the week changed or a restart was requested
        if (initialFirstDaySetting != ApplicationPreferences.getInstance().isStartWeekWithSunday() || restartRequested) {
            // CLEAR_TASK with NEW_TASK discards the current task, this screen included, and starts
            // MainActivity on its own, so the new week start applies everywhere.
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        // The merged sub-screen extras are returned with result code 123.
        setResult(123, resultIntent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no data, for example from a back press in the sub-screen, changes nothing
        // here.
        if (requestCode == 123 && data != null) {
            resultIntent.putExtras(data);

            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {

                restartRequested = true;

            }

            // The baseline moves to the value saved by the sub-screen. After this, finish()
            // restarts MainActivity only if the preference changes again or restartRequested is
            // set.
            if (initialFirstDaySetting != ApplicationPreferences.getInstance().isStartWeekWithSunday()) {
                initialFirstDaySetting = ApplicationPreferences.getInstance().isStartWeekWithSunday();
            }

        }
    }

    /**
     * Routes back through finish() so the restart check and the result also run on back.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        bindClickListeners();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen through finish().
        finish();
        return true;
    }
}
