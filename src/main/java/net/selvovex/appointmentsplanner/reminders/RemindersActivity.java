package net.selvovex.appointmentsplanner.reminders;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;

/**
 * Hosts the reminders list. Opened from the drawer with no extras (today's reminders), or from the
 * SMS banner with "filter_sms_by_today", or with "filter_sms_by_custom_range" and the range in
 * "filter_start_date" and "filter_end_date"; from the banner it lists only SMS reminders not yet
 * sent (type 1 and status 1 in RemindersDBHelper.queryReminders).
 */
public class RemindersActivity extends BaseActivity {

    private RemindersTabFragment remindersFragment;
    private boolean filterApplied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        remindersFragment = (RemindersTabFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (remindersFragment == null) {
            remindersFragment = new RemindersTabFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, remindersFragment).commitNow();
        }
        // The range from the intent is applied once, after the fragment has built its view.
        filterApplied = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (filterApplied) {
            return;
        }
        filterApplied = true;
        if (getIntent().getBooleanExtra("filter_sms_by_custom_range", false)) {
            remindersFragment.setFilters(1, 1);
            remindersFragment.setDateRange(getIntent().getLongExtra("filter_start_date", 0),
                    getIntent().getLongExtra("filter_end_date", 0));
        } else if (getIntent().getBooleanExtra("filter_sms_by_today", false)) {
            remindersFragment.setFilters(1, 1);
            remindersFragment.showToday();
        }
    }
}
