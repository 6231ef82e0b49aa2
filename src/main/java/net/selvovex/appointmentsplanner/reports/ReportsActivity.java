/*
 * Runs the reports screen: a two-tab TabLayout kept in step with a ViewPager whose pages come from
 * ReportsPageAdapter, plus a banner ad shown only to non-premium users. Tab taps move the pager
 * and pager swipes move the tab indicator, so both listeners wired in onCreate are needed. The
 * activity reaches into the adapter's cached fragments to refresh exports, route the back key and
 * rerun an action after a permission grant. Each onResume reloads the ad and resets the toolbar
 * subtitle to the current group.
 */
package net.selvovex.appointmentsplanner.reports;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.reports.adapter.ReportsPageAdapter;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.RLogger;

public class ReportsActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ReportsPageAdapter pageAdapter;

    /**
     * Page 1 is the exports tab in ReportsPageAdapter, and the pager listener then moves the tab
     * indicator to match.
     */
    private void showExportsTab(){
        viewPager.setCurrentItem(1);
    }

    /**
     * Premium users get both the container and the ad view hidden. Otherwise the container is
     * shown and the ad view's visibility is left to the listener, which hides it on a failed load
     * and shows it once an ad arrives.
     */
    private void loadAd(){
        View container = findViewById(R.id.activity_reports_ad_container);
        AdView adView = (AdView) findViewById(R.id.activity_reports_ad_view);

        if (BillingUtils.isPremium()){
            container.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                RLogger.logVerbose("Ad failed to lad "+errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing if the adapter has not yet created or restored the exports fragment.
     */
    public void refreshExportsTab(){
        if (pageAdapter != null && pageAdapter.getExportsTab() !=null) {
            pageAdapter.getExportsTab().loadExports();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Goes through the TabLayout rather than the pager, so onTabSelected then moves the pager to
     * the same position.
     */
    public void selectTab(int position){
        tabLayout.selectTab(tabLayout.getTabAt(position));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onBackPressed() {
        // Let the appointments tab handle back press first
        if (pageAdapter.consumeBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the value is already in place while BaseActivity's onCreate
        // runs.
        initBeforeCreate=true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_reports_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.activity_reports_tab_layout);
        tabLayout.addTab(
                tabLayout.newTab()
                        .setText(getString(R.string.reports_tab_appointments)));
        tabLayout.addTab(
                tabLayout.newTab()
                        .setText(getString(R.string.reports_tab_exports)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.activity_reports_view_pager);
        pageAdapter = new ReportsPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);

        tabLayout.setOnTabSelectedListener(this);
        // Syncs the other direction, so pager swipes update the selected tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AnalyticsManager.INSTANCE.logReportsOpen();

        if (getIntent().getBooleanExtra("show_exports_tab", false)) {
            // Posted to the pager's message queue so the page change runs after onCreate returns
            // rather than during setup.
            viewPager.post(this::showExportsTab);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy, while it can still be looked up by id.
        AdView adView = findViewById(R.id.activity_reports_ad_view);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, just closes the screen.
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The appointments tab's click handler is rerun with a null view only when exactly two
        // results come back and both are granted.
        if (grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED){
            pageAdapter.getAppointmentsTab().onClick(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAd();
        // The group subtitle appears only when there is more than one group. With one group or
        // none it is cleared, so a name left from an earlier resume does not remain.
        if (ApplicationPreferences.getInstance().getGroups().size() > 1 && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getString(R.string.appointment_group_format, ApplicationPreferences.getInstance().getCurrentGroup().getName()));
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(null);
        }
    }
}
