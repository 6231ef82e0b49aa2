/*
 * Shows a day's appointments either as a swipeable pager of single days or, in landscape with the
 * three-day option on, as one three-day fragment in a separate container. onCreate sets the layout
 * and calls initFromState, which takes the timestamp from saved state, then the launching intent,
 * then the clock, chooses the layout, and adds or swaps the old-style or new-style fragment that
 * the preferences ask for. currentTimestamp is the shared day value: the pager listener updates
 * it, and resolveCurrentTimestamp reads the visible fragment first and falls back to it when state
 * is saved or a new appointment is created. Ads are shown or hidden on create and resume according
 * to premium status.
 */
package net.selvovex.appointmentsplanner.day;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.RLogger;

public class DayActivity extends BaseActivity {

    /**
     * Static and shared by all instances; formats in the US locale and is used only for log text.
     */
    private static final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Static, so it outlives a single activity instance in the process; it holds the time of the
     * last accepted fresh launch, 0 before the first.
     */
    private static long lastLaunchMillis = 0L;

    ViewPager pager;
    /**
     * Day being shown, in epoch milliseconds.
     */
    long currentTimestamp;

    private String formatTs(long timestamp) {
        return timestampFormat.format(new Date(timestamp));
    }

    private void removeStaleFragments() {
        // Walks a copy of the list taken before any removal and removes each DayFragment or
        // NewDayFragment the manager holds, such as ones restored from saved state, one
        // transaction each; other fragments are left alone.
        List<Fragment> fragments = new ArrayList<>(getSupportFragmentManager().getFragments());
        for (int index = 0; index < fragments.size(); index++) {
            Fragment fragment = fragments.get(index);
            boolean isDayFragment = fragment instanceof DayFragment;
            boolean isNewDayFragment = fragment instanceof NewDayFragment;
            if (!isDayFragment && !isNewDayFragment) continue;
            RLogger.log("DayActivity removing stale fragment=" + fragment.getClass().getSimpleName());
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    private void scrollToInitialPage() {
        // Page 22 is the first page shown; onPageSelected maps a position to a day with
        // ExampleAdapter.offsetTimestamp, so this index and the adapter's start timestamp together
        // decide the opening day.
        pager.setCurrentItem(22, false);
    }

    void setCurrentTimestamp(long timestamp) {
        currentTimestamp = timestamp;
        // Also stored in the intent under TIMESTAMP, the key initFromState reads when there is no
        // saved state.
        getIntent().putExtra("TIMESTAMP", timestamp);
        RLogger.log("DayActivity setCurrentTimestamp ts=" + formatTs(timestamp));
    }

    /**
     * Checks in order the old three-day fragment, the new three-day fragment, then the pager page
     * of the current style, found by the tag built from the pager id and the current item; the
     * first one found supplies the timestamp.
     */
    private long resolveCurrentTimestamp() {
        ThreeDayFragment oldThreeDayFragment = (ThreeDayFragment) getSupportFragmentManager().findFragmentByTag("three_day_fragment");
        if (oldThreeDayFragment != null) {
            long current = oldThreeDayFragment.getCenterTimestamp();
            RLogger.log("DayActivity resolveCurrentTimestamp from ThreeDayFragment ts=" + formatTs(current));
            return current;
        }

        ThreeNewDayFragment newThreeDayFragment = (ThreeNewDayFragment) getSupportFragmentManager().findFragmentByTag("three_new_day_fragment");
        if (newThreeDayFragment != null) {
            long current = newThreeDayFragment.getCenterTimestamp();
            RLogger.log("DayActivity resolveCurrentTimestamp from ThreeNewDayFragment ts=" + formatTs(current));
            return current;
        }

        if (ApplicationPreferences.getInstance().isOldStyleEnabled()) {
            if (pager != null) {
                String oldTag = "android:switcher:" + R.id.pager + ":" + pager.getCurrentItem();
                DayFragment dayFragment = (DayFragment) getSupportFragmentManager().findFragmentByTag(oldTag);
                if (dayFragment != null) {
                    long current = dayFragment.timestamp;
                    RLogger.log("DayActivity resolveCurrentTimestamp from DayFragment ts=" + formatTs(current));
                    return current;
                }
            }
        } else if (pager != null) {
            String newTag = "android:switcher:" + R.id.pager + ":" + pager.getCurrentItem();
            NewDayFragment dayFragment = (NewDayFragment) getSupportFragmentManager().findFragmentByTag(newTag);
            if (dayFragment != null) {
                long current = dayFragment.getDayTimestamp();
                RLogger.log("DayActivity resolveCurrentTimestamp from NewDayFragment ts=" + formatTs(current));
                return current;
            }
        }

        // Fallback when no fragment is found, for example before the pager has created its pages.
        return currentTimestamp;
    }

    private boolean usesThreeDayLayout() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isThreeDayEnabled = ApplicationPreferences.getInstance().isThreeDayViewEnabled();
        // Portrait always uses the pager, whatever the preference says.
        return isLandscape && isThreeDayEnabled;
    }

    private void initFromState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        long now = System.currentTimeMillis();
        if (savedInstanceState != null) {
            // A bundle without the key falls back to the current time.
            currentTimestamp = savedInstanceState.getLong("state_timestamp", now);
            RLogger.log("DayActivity init restored ts=" + formatTs(currentTimestamp));
        } else {
            currentTimestamp = now;
            RLogger.log("DayActivity init default ts=" + formatTs(currentTimestamp));
        }
        // A fresh launch arriving within a second of the previous one is dropped
        if (savedInstanceState == null) {
            long currentMillis = System.currentTimeMillis();
            // Example: a launch at 10000 ms after one accepted at 9400 ms differs by 600, under
            // 1000, so the activity finishes and returns before any setup, ads included, and
            // lastLaunchMillis stays 9400. Restored instances skip this check.
            if (currentMillis - lastLaunchMillis < 1000) {
                finish();
                return;
            }
            lastLaunchMillis = currentMillis;
        }

        refreshAds();
        boolean isThreeDayEnabled = ApplicationPreferences.getInstance().isThreeDayViewEnabled();
        AnalyticsManager.INSTANCE.logThreeDayViewStartup(isThreeDayEnabled);
        // Called before any day fragment is created or attached below.
        NewDayFragment.Companion.resetState();

        // The intent extra is applied only on a fresh start, so after recreation the saved value
        // wins; a missing extra keeps the value already chosen.
        if (savedInstanceState == null && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                currentTimestamp = extras.getLong("TIMESTAMP", currentTimestamp);
                RLogger.log("DayActivity init intent ts=" + formatTs(currentTimestamp));
            }
        }

        // Either view may be missing from the layout, so each use below is null-checked.
        View threeDayContainer = findViewById(R.id.three_day_container);
        pager = (ViewPager) findViewById(R.id.pager);

        if (usesThreeDayLayout()) {
            RLogger.log("DayActivity init using 3-day layout ts=" + formatTs(currentTimestamp));
            if (pager != null) pager.setVisibility(View.GONE);
            if (threeDayContainer != null) threeDayContainer.setVisibility(View.VISIBLE);
            boolean isOldStyle = ApplicationPreferences.getInstance().isOldStyleEnabled();
            AnalyticsManager.INSTANCE.logThreeDayViewUsed();
            if (isOldStyle) {
                // An existing old-style fragment is reused as is; otherwise any new-style one is
                // removed and the container gets a fresh old-style fragment at currentTimestamp.
                ThreeDayFragment oldThreeDayFragment = (ThreeDayFragment) getSupportFragmentManager().findFragmentByTag("three_day_fragment");
                if (oldThreeDayFragment == null) {
                    ThreeNewDayFragment newThreeDayFragment = (ThreeNewDayFragment) getSupportFragmentManager().findFragmentByTag("three_new_day_fragment");
                    if (newThreeDayFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(newThreeDayFragment)
                                .commit();
                    }
                    ThreeDayFragment threeDayFragment = ThreeDayFragment.createInstance(currentTimestamp);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.three_day_container, threeDayFragment, "three_day_fragment")
                            .commit();
                } else {
                    RLogger.log("DayActivity reusing existing ThreeDayFragment");
                }
            } else {
                // Mirror of the old-style branch: reuse an existing new-style fragment, or remove
                // an old-style one and add a new-style fragment.
                ThreeNewDayFragment newThreeDayFragment = (ThreeNewDayFragment) getSupportFragmentManager().findFragmentByTag("three_new_day_fragment");
                if (newThreeDayFragment == null) {
                    ThreeDayFragment oldThreeDayFragment = (ThreeDayFragment) getSupportFragmentManager().findFragmentByTag("three_day_fragment");
                    if (oldThreeDayFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(oldThreeDayFragment)
                                .commit();
                    }
                    ThreeNewDayFragment threeNewDayFragment = ThreeNewDayFragment.Companion.newInstance(currentTimestamp);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.three_day_container, threeNewDayFragment, "three_new_day_fragment")
                            .commit();
                } else {
                    RLogger.log("DayActivity reusing existing ThreeNewDayFragment");
                }
            }
        } else {
            RLogger.log("DayActivity init using pager layout ts=" + formatTs(currentTimestamp));
            if (threeDayContainer != null) threeDayContainer.setVisibility(View.GONE);
            if (pager != null) {
                ExampleAdapter adapter;
                // Stale day fragments are removed before the new adapter is attached.
                removeStaleFragments();
                // With state saving off, the pager does not restore its own current item, so the
                // opening page always comes from scrollToInitialPage.
                pager.setSaveEnabled(false);
                pager.setVisibility(View.VISIBLE);
                adapter = new ExampleAdapter(this, getSupportFragmentManager(), currentTimestamp);
                pager.setAdapter(adapter);
                // Posted so the jump runs after the adapter has been attached and the pager laid
                // out.
                pager.post(DayActivity.this::scrollToInitialPage);
                // Keeps one page on each side of the visible one alive.
                pager.setOffscreenPageLimit(1);
                final ExampleAdapter scopedAdapter = adapter;
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        long startTimestamp = scopedAdapter.getStartTimestamp();
                        // The day is derived from the adapter's start timestamp and the page
                        // position, then stored with setCurrentTimestamp.
                        long selectedTimestamp = ExampleAdapter.offsetTimestamp(startTimestamp, position);
                        RLogger.log("DayActivity pager onPageSelected=" + position + " ts=" + formatTimestamp(DayActivity.this, selectedTimestamp));
                        setCurrentTimestamp(selectedTimestamp);
                    }
                });
            }
            // In pager layout any three-day fragment left from a landscape session is removed, old
            // style and new style alike.
            ThreeDayFragment oldThreeDayFragment = (ThreeDayFragment) getSupportFragmentManager().findFragmentByTag("three_day_fragment");
            if (oldThreeDayFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(oldThreeDayFragment)
                        .commit();
            }
            ThreeNewDayFragment newThreeDayFragment = (ThreeNewDayFragment) getSupportFragmentManager().findFragmentByTag("three_new_day_fragment");
            if (newThreeDayFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(newThreeDayFragment)
                        .commit();
            }
        }
        DayFragment.sEnabled = false;
        // The flag is set right after show is called, not when the dialog closes, so the dialog
        // appears at most once even if dismissed without a choice.
        if (!ApplicationPreferences.getInstance().isTimeSlotChosen()) {
            DayTimeSlotDesignDialog.Companion.show(getSupportFragmentManager(), currentTimestamp, () -> null);
            ApplicationPreferences.getInstance().setTimeSlotChosen(true);
        }
    }

    /**
     * Static helper that the anonymous page listener uses to reach formatTs.
     */
    static String formatTimestamp(DayActivity activity, long timestamp) {
        return activity.formatTs(timestamp);
    }

    /**
     * Starts the activity on the given day, passed under the TIMESTAMP key that initFromState
     * reads.
     */
    public static void start(Context context, long timestamp){
        Intent intent = new Intent(context, DayActivity.class);
        intent.putExtra("TIMESTAMP", timestamp);
        context.startActivity(intent);
    }

    /**
     * In portrait it turns the three-day view on and forces landscape; in landscape it flips the
     * preference and recreates, so the layout switches between three-day and pager without
     * changing orientation.
     */
    public void toggleOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isThreeDayEnabled = ApplicationPreferences.getInstance().isThreeDayViewEnabled();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ApplicationPreferences.getInstance().setThreeDayViewEnabled(true);
            AnalyticsManager.INSTANCE.logThreeDayViewToggle(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isThreeDayEnabled) {
            ApplicationPreferences.getInstance().setThreeDayViewEnabled(false);
            AnalyticsManager.INSTANCE.logThreeDayViewToggle(false);
            recreate();
        } else {
            ApplicationPreferences.getInstance().setThreeDayViewEnabled(true);
            AnalyticsManager.INSTANCE.logThreeDayViewToggle(true);
            recreate();
        }
    }

    /**
     * Premium hides both the container and the inner ad view; otherwise the container is shown and
     * the inner view becomes visible only once an ad loads, and is hidden again if loading fails.
     */
    private void refreshAds(){
        View adContainer = findViewById(R.id.adView);
        AdView adView = (AdView)findViewById(R.id.adViewInner);
        boolean isPremium = BillingUtils.isPremium();

        if(isPremium){
            adContainer.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The listener is attached after loadAd has already been called.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    RLogger.log("Ad failed to lad "+errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    public void newAppointmentClicked(View view){
        if(!ApplicationPreferences.getInstance().canAddAppointments()){
            InfoDialog.showMessage(this, getString(R.string.upgrade_to_premium_to_update_more_than_12_tasks));
        } else {
            // The date comes from the day being viewed and the hour and minute from the clock; for
            // example, viewing a day resolved to 09:00 while it is 14:35 now gives a start that
            // day at 14:35, with seconds and milliseconds kept from the resolved timestamp.
            long resolvedTimestamp = resolveCurrentTimestamp();
            Calendar currentCalendar = Calendar.getInstance();
            int currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute =  currentCalendar.get(Calendar.MINUTE);
            currentCalendar.setTimeInMillis(resolvedTimestamp);
            currentCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
            currentCalendar.set(Calendar.MINUTE, currentMinute);
            Intent intent = new Intent(this, NewAppointmentActivity.class);
            Appointment appointment = Appointment.createDefaultAppointment();
            appointment.setStartTime(currentCalendar.getTimeInMillis());
            intent.putExtra("APPOINTMENT", appointment);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first; the superclass sees it only if billing did not handle it.
        boolean handled = BillingUtils.handleActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day);
        initFromState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAds();
    }

    @Override
    protected void onDestroy() {
        AdView adView = findViewById(R.id.adViewInner);
        if (adView != null) {
            // The ad view is destroyed before the superclass teardown runs.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        long resolved = resolveCurrentTimestamp();
        // Saves the visible day under the key initFromState restores from, so recreation reopens
        // the same day.
        outState.putLong("state_timestamp", resolved);
        RLogger.log("DayActivity onSaveInstanceState ts=" + formatTs(outState.getLong("state_timestamp")));
        super.onSaveInstanceState(outState);
    }
}
