/*
 * Shows three consecutive days side by side as child DayFragments without their own headers. Its
 * own header holds back, preferences and orientation buttons, plus arrows that move the window by
 * three days. Each rebuild replaces all three children in one transaction. It then registers them
 * with a scroll synchronizer, so scrolling one list moves the others to the same offset, and feeds
 * a shared banner height so all banners match the tallest one. The center day is saved across
 * recreation and reported to the hosting DayActivity after every rebuild or restore. It also keys
 * the preference-dialog result listeners, whose results trigger a rebuild.
 */
package net.selvovex.appointmentsplanner.day;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class ThreeDayFragment extends Fragment {

    /**
     * Day in the middle column; the columns show the day before and the day after it.
     */
    private long centerTimestamp;

    private DayFragment previousFragment;
    private DayFragment currentFragment;
    private DayFragment nextFragment;

    private final ScrollSynchronizer scrollSynchronizer = new ScrollSynchronizer();

    /**
     * Used only to format log messages.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Start-of-day timestamp to last known banner height in pixels; trimmed to the three window
     * days on each rebuild.
     */
    private final Map holidayHeights = new HashMap<>();

    /**
     * Largest value in holidayHeights, pushed to every child as its minimum banner height.
     */
    private int maxHolidayHeight = 0;

    /**
     * Records the reported height and recomputes the maximum over all entries. Children are
     * updated only when the maximum changes. With heights 0, 48 and 0 the maximum becomes 48 and
     * all three banners get a 48-pixel minimum.
     */
    private final DayFragment.HolidayHeightListener holidayHeightListener = new DayFragment.HolidayHeightListener() {
        @Override
        public void onHolidayHeightChanged(long timestamp, int height) {
            // Different times on the same day share one entry.
            long key = normalizeTimestamp(timestamp);
            holidayHeights.put(key, height);
            int maxHeight = 0;
            for (Integer value : (Collection<Integer>) holidayHeights.values()) {
                if (value != null && value > maxHeight) {
                    maxHeight = value;
                }
            }
            if (maxHeight != maxHolidayHeight) {
                maxHolidayHeight = maxHeight;
                updateHolidayHeights();
            }
        }
    };

    private void onMenuClick(View v) {
        if (getActivity() instanceof DayActivity) {
            ((DayActivity) getActivity()).toggleOrientation();
        }
    }

    /**
     * A three-day shift shows the next three days with no overlap.
     */
    private void onPreviousClick(View v) {
        shiftWindow(-3);
    }

    private void onNextClick(View v) {
        shiftWindow(3);
    }

    public static ThreeDayFragment createInstance(long centerTimestamp) {
        ThreeDayFragment fragment = new ThreeDayFragment();
        Bundle args = new Bundle();
        args.putLong("CENTER_TIMESTAMP", centerTimestamp);
        fragment.setArguments(args);
        return fragment;
    }

    private long normalizeTimestamp(long timestamp) {
        return Utils.getStartOfDay(timestamp);
    }

    /**
     * Only a DayActivity host is told the new center, as a start-of-day timestamp.
     */
    private void notifyCenterChanged() {
        if (!(getActivity() instanceof DayActivity)) {
            return;
        }
        long normalizedTimestamp = normalizeTimestamp(centerTimestamp);
        RLogger.logVerbose("ThreeDayFragment notifyCenterTimestampChanged normalized=" + formatDate(normalizedTimestamp));
        ((DayActivity) getActivity()).setCurrentTimestamp(normalizedTimestamp);
    }

    /**
     * Wires one child to the shared height listener and the scroll synchronizer. The child's day
     * is seeded with the current maximum, which leaves the maximum unchanged until the child
     * reports its own height.
     */
    private void attachFragment(DayFragment fragment) {
        if (fragment == null) {
            return;
        }
        fragment.setHolidayHeightListener(holidayHeightListener);
        fragment.setMinHeight(maxHolidayHeight);
        scrollSynchronizer.register(fragment);
        long normalized = normalizeTimestamp(fragment.timestamp);
        if (!holidayHeights.containsKey(normalized)) {
            holidayHeights.put(normalized, maxHolidayHeight);
        }
    }

    /**
     * The keys depend on the center day, so this runs again after every shift. Any result for the
     * three days rebuilds the window.
     */
    private void registerResultListeners() {
        long previousTimestamp = Utils.addDays(centerTimestamp, -1);
        long nextTimestamp = Utils.addDays(centerTimestamp, 1);
        FragmentResultListener resultListener = new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                RLogger.logVerbose("ThreeDayFragment fragment result key=" + requestKey);
                reloadChildren();
            }
        };
        getParentFragmentManager().setFragmentResultListener(DayPreferencesDialog.Companion.resultKey(previousTimestamp), this, resultListener);
        getParentFragmentManager().setFragmentResultListener(DayPreferencesDialog.Companion.resultKey(centerTimestamp), this, resultListener);
        getParentFragmentManager().setFragmentResultListener(DayPreferencesDialog.Companion.resultKey(nextTimestamp), this, resultListener);
    }

    /**
     * A rebuild creates new children, which load the day afresh.
     */
    private void reloadChildren() {
        RLogger.logVerbose("ThreeDayFragment reloadChildren center=" + formatDate(centerTimestamp));
        rebuildWindow();
    }

    /**
     * After recreation the child fragment manager has already put the children back under their
     * tags. Listeners and the synchronizer's list are not saved, so they are wired again here, in
     * the same order as in rebuildWindow.
     */
    private void restoreChildren() {
        previousFragment = (DayFragment) getChildFragmentManager().findFragmentByTag("three_day_previous");
        currentFragment = (DayFragment) getChildFragmentManager().findFragmentByTag("three_day_current");
        nextFragment = (DayFragment) getChildFragmentManager().findFragmentByTag("three_day_next");
        scrollSynchronizer.unregisterAll();
        attachFragment(previousFragment);
        attachFragment(currentFragment);
        attachFragment(nextFragment);
        updateHolidayHeights();
        scrollSynchronizer.syncTo(currentFragment);
        notifyCenterChanged();
    }

    private void shiftWindow(int daysOffset) {
        centerTimestamp = Utils.addDays(centerTimestamp, daysOffset);
        RLogger.logVerbose("ThreeDayFragment shiftWindow offset=" + daysOffset + " newCenter=" + formatDate(centerTimestamp));
        // Listeners for the new three days are registered before the children for them are built.
        registerResultListeners();
        rebuildWindow();
    }

    private void updateHolidayHeights() {
        if (previousFragment != null) {
            previousFragment.setMinHeight(maxHolidayHeight);
        }
        if (currentFragment != null) {
            currentFragment.setMinHeight(maxHolidayHeight);
        }
        if (nextFragment != null) {
            nextFragment.setMinHeight(maxHolidayHeight);
        }
    }

    /**
     * Returns when not attached, since the child fragment manager and requireActivity need a host.
     * Heights of days leaving the window are dropped and the maximum is recomputed from what
     * remains. Days still missing an entry are then seeded with that maximum. A reload keeps all
     * three entries, while a three-day shift drops them all and starts at 0.
     */
    private void rebuildWindow() {
        if (!isAdded()) {
            return;
        }
        long previousTimestamp = Utils.addDays(centerTimestamp, -1);
        long nextTimestamp = Utils.addDays(centerTimestamp, 1);

        Set validKeys = new HashSet<>();
        validKeys.add(normalizeTimestamp(previousTimestamp));
        validKeys.add(normalizeTimestamp(centerTimestamp));
        validKeys.add(normalizeTimestamp(nextTimestamp));
        // retainAll on the key set view removes the matching entries from the map itself.
        holidayHeights.keySet().retainAll(validKeys);
        maxHolidayHeight = 0;
        for (Integer value : (Collection<Integer>) holidayHeights.values()) {
            if (value != null && value > maxHolidayHeight) {
                maxHolidayHeight = value;
            }
        }
        for (Long key : (Set<Long>) validKeys) {
            if (!holidayHeights.containsKey(key)) {
                holidayHeights.put(key, maxHolidayHeight);
            }
        }

        // The old children stop driving scroll sync before they are replaced.
        scrollSynchronizer.unregisterAll();

        // The cast throws if the host is not a DayActivity.
        DayActivity activity = (DayActivity) requireActivity();

        previousFragment = createDayFragment(activity, previousTimestamp);
        currentFragment = createDayFragment(activity, centerTimestamp);
        nextFragment = createDayFragment(activity, nextTimestamp);

        // commit schedules the replacement on the main thread, so the new children have no views
        // yet when the lines below run.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.threeDayPreviousContainer, previousFragment, "three_day_previous")
                .replace(R.id.threeDayCurrentContainer, currentFragment, "three_day_current")
                .replace(R.id.threeDayNextContainer, nextFragment, "three_day_next")
                .commit();

        // The new children store the value and apply it once their banner view exists.
        updateHolidayHeights();

        attachFragment(previousFragment);
        attachFragment(currentFragment);
        attachFragment(nextFragment);
        // On children with no view yet, getScrollOffset is 0 and scrollToOffset does nothing.
        scrollSynchronizer.syncTo(currentFragment);
        notifyCenterChanged();
    }

    private DayFragment createDayFragment(DayActivity activity, long timestamp) {
        // Built without a header; the listener and minimum height are stored before its view
        // exists.
        DayFragment fragment = (DayFragment) DayFragment.createInstanceWithHeader(activity, timestamp, false);
        fragment.setHolidayHeightListener(holidayHeightListener);
        fragment.setMinHeight(maxHolidayHeight);
        return fragment;
    }

    private String formatDate(long timestamp) {
        return DATE_FORMAT.format(new Date(timestamp));
    }

    /**
     * Keeps the registered children at the same vertical offset. The syncing flag matters because
     * scrollToOffset fires the target's scroll listener, which calls back into onScrolled. Those
     * nested calls return at once instead of scrolling the lists back and forth.
     */
    private class ScrollSynchronizer implements DayFragment.DayScrollListener {

        private boolean syncing = false;
        private final List fragments = new ArrayList<>();

        @Override
        public void onScrolled(DayFragment fragment, int dx, int dy) {
            // Zero-dy events carry no vertical move, so they are ignored.
            if (dy == 0) {
                return;
            }
            syncOffset(fragment, fragment.getScrollOffset());
        }

        void unregisterAll() {
            // Detaches each child before clearing the list so removed children no longer report.
            for (DayFragment fragment : (List<DayFragment>) fragments) {
                fragment.setDayScrollListener(null);
            }
            fragments.clear();
            syncing = false;
        }

        void register(DayFragment fragment) {
            // Null and already registered children are skipped, so a child is listened to once.
            if (fragment == null || fragments.contains(fragment)) {
                return;
            }
            fragments.add(fragment);
            fragment.setDayScrollListener(this);
        }

        void syncTo(DayFragment source) {
            // Unregistered sources are ignored.
            if (source == null || !fragments.contains(source)) {
                return;
            }
            syncOffset(source, source.getScrollOffset());
        }

        private void syncOffset(DayFragment source, int offset) {
            if (syncing) {
                return;
            }
            syncing = true;
            for (DayFragment fragment : (List<DayFragment>) fragments) {
                if (fragment == source) {
                    continue;
                }
                fragment.scrollToOffset(offset);
            }
            syncing = false;
        }
    }

    private void onBackClick(View v) {
        requireActivity().onBackPressed();
    }

    private void onPreferencesClick(View v) {
        // Opens the dialog for the center day; its result key is one of the three listened for.
        DayPreferencesDialog.Companion.show(getParentFragmentManager(), centerTimestamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved center comes first, then the argument, then the current time.
        if (savedInstanceState != null) {
            centerTimestamp = savedInstanceState.getLong("CENTER_TIMESTAMP", System.currentTimeMillis());
        } else if (getArguments() != null) {
            centerTimestamp = getArguments().getLong("CENTER_TIMESTAMP", System.currentTimeMillis());
        } else {
            centerTimestamp = System.currentTimeMillis();
        }
        RLogger.logVerbose("ThreeDayFragment onCreate center=" + formatDate(centerTimestamp));
        registerResultListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_three_day, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("CENTER_TIMESTAMP", centerTimestamp);
    }

    /**
     * All five buttons must exist in the layout, since they are used without null checks. The
     * first creation builds the window, while recreation restores the children the manager already
     * re-added.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View previousBtn = view.findViewById(R.id.prevArrowLeft);
        View nextBtn = view.findViewById(R.id.rightArrowNext);
        View backBtn = view.findViewById(R.id.btnBack);
        View settingsBtn = view.findViewById(R.id.btnSettings);
        View menuBtn = view.findViewById(R.id.menuBtn);

        backBtn.setOnClickListener(v -> this.onBackClick(v));

        settingsBtn.setOnClickListener(v -> this.onPreferencesClick(v));

        menuBtn.setOnClickListener(v -> this.onMenuClick(v));

        previousBtn.setOnClickListener(v -> this.onPreviousClick(v));

        nextBtn.setOnClickListener(v -> this.onNextClick(v));

        if (savedInstanceState == null) {
            rebuildWindow();
        } else {
            restoreChildren();
        }
    }

    public long getCenterTimestamp() {
        return centerTimestamp;
    }
}
