/*
 * Feeds a pager with 45 day pages around a start day. It builds each page as the older DayFragment
 * or as NewDayFragment, depending on a preference read at page creation. Item IDs combine the
 * start day with the position so that pages for different start days get different IDs.
 */
package net.selvovex.appointmentsplanner.day;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.concurrent.TimeUnit;

import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class ExampleAdapter extends FragmentPagerAdapter {

    private DayActivity activity;
    private long startTimestamp;

    public ExampleAdapter(DayActivity activity, FragmentManager fm, long firstTimestamp) {
        super(fm);
        this.activity = activity;
        this.startTimestamp = firstTimestamp;
    }

    // Page 22 shows the start day; the others are offset by whole days.
    public static long offsetTimestamp(long firstTimestamp, int index) {
        // Index 0 is 22 days before the start day and index 44 is 22 days after.
        return Utils.addDays(firstTimestamp, index - 22);
    }

    @Override
    public int getCount() {
        // 22 days before, the start day and 22 days after.
        return 45;
    }

    @Override
    public Fragment getItem(int position) {
        if (ApplicationPreferences.getInstance().isOldStyleEnabled()) {
            return DayFragment.createInstance(activity, offsetTimestamp(startTimestamp, position));
        } else {
            return NewDayFragment.Companion.newInstance(offsetTimestamp(startTimestamp, position), false);
        }
    }

    @Override
    public long getItemId(int position) {
        // The start day number times 45, plus the position. A start day number of 19000 gives IDs
        // 855000 to 855044, and the next day starts at 855045, so ranges never overlap between
        // start days.
        return (Utils.getStartOfDay(startTimestamp) / TimeUnit.DAYS.toMillis(1)) * getCount() + position;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
