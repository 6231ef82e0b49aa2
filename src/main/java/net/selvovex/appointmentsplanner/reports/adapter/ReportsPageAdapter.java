/*
 * Supplies the reports pager with exactly two pages: position 1 is the exports fragment and any
 * other position is the appointments fragment. It keeps references to both so the activity can
 * call into them. getItem creates each lazily, and instantiateItem overwrites the reference, which
 * also covers fragments the fragment manager restores from saved state.
 */
package net.selvovex.appointmentsplanner.reports.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import net.selvovex.appointmentsplanner.reports.tabs.appointments.AppointmentsTabFragment;
import net.selvovex.appointmentsplanner.reports.tabs.exports.ExportsTabFragment;

public class ReportsPageAdapter extends FragmentStatePagerAdapter {

    private AppointmentsTabFragment appointmentsTab;
    private ExportsTabFragment exportsTab;

    public ReportsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 falls to the default branch, so position 0 yields the
        // appointments tab.
        switch (position) {
            case 1:
                if (exportsTab == null) {
                    exportsTab = new ExportsTabFragment();
                }
                return exportsTab;
            default:
                if (appointmentsTab == null) {
                    appointmentsTab = new AppointmentsTabFragment();
                }
                return appointmentsTab;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also reached for pages restored from saved state, where getItem is not called.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 1) {
            exportsTab = (ExportsTabFragment) fragment;
        } else {
            appointmentsTab = (AppointmentsTabFragment) fragment;
        }
        return fragment;
    }

    public AppointmentsTabFragment getAppointmentsTab() {
        return appointmentsTab;
    }

    public ExportsTabFragment getExportsTab() {
        return exportsTab;
    }

    /**
     * Lets the appointments tab handle back press.
     * @return true if back press was consumed
     */
    public boolean consumeBackPress() {
        // Returns false before the appointments page exists, letting the activity do its normal
        // back handling.
        if (appointmentsTab != null) {
            return appointmentsTab.clearSelectionIfActive();
        }
        return false;
    }
}
