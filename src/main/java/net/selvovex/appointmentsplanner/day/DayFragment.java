/*
 * Shows one day's appointments in a list, under a title and a banner that marks a personal
 * holiday, a group holiday or a day with no scheduled work. Its arguments carry the day's
 * millisecond timestamp and say whether the full header is shown; without it the header is made
 * compact and the back, settings and menu buttons are hidden. The fragment registers itself with
 * the appointments database helper when its view is created. On each load or appointment change it
 * reloads the adapter and the banner. It does the same when the day preferences dialog posts a
 * result for this timestamp. Scroll and banner-height listeners let a containing fragment line up
 * several day columns.
 */
package net.selvovex.appointmentsplanner.day;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.customViews.WrapContentLinearLayoutManager;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class DayFragment extends Fragment implements IAppointmentsCallBack {

    /**
     * Outside observer of list scrolls, set by a container; cleared in onDestroyView so a
     * discarded view stops reporting.
     */
    private DayScrollListener dayScrollListener;
    /**
     * Receives the banner's laid-out height after each banner update; cleared in onDestroyView.
     */
    private HolidayHeightListener holidayHeightListener;
    /**
     * Overwritten from the SHOW_HEADER argument in onCreateView; true when the argument is absent.
     */
    private boolean showHeader = true;

    public interface DayScrollListener {
        void onScrolled(DayFragment fragment, int dx, int dy);
    }

    public interface HolidayHeightListener {
        void onHolidayHeightChanged(long timestamp, int height);
    }

    /**
     * Day shown, in milliseconds, read from the TIMESTAMP argument. A containing fragment reads it
     * directly to key banner heights.
     */
    public long timestamp;
    private DayRecyclerAdapter adapter;
    public static boolean sEnabled;
    /**
     * Kept in a field so onDestroyView can remove the same instance that was added.
     */
    private RecyclerView.OnScrollListener internalScrollListener;
    private TextView holidayTextView;
    /**
     * Minimum banner height in pixels; 0 means none is applied. A value set before the view exists
     * is applied in onCreateView.
     */
    private int minHolidayHeight = 0;

    /**
     * Reads the height on a later turn of the main loop via post, so a text or visibility change
     * made just before has had a chance to be laid out.
     */
    private void notifyHolidayHeight() {
        if (this.holidayHeightListener == null || this.holidayTextView == null) {
            return;
        }
        this.holidayTextView.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because onDestroyView may clear the listener between posting and
                // running.
                if (holidayHeightListener == null || holidayTextView == null) {
                    return;
                }
                // An INVISIBLE banner still takes its space but is reported as 0, so a container
                // sizes only by banners that show text.
                int height = holidayTextView.getVisibility() == View.VISIBLE
                        ? holidayTextView.getHeight()
                        : 0;
                holidayHeightListener.onHolidayHeightChanged(timestamp, height);
            }
        });
    }

    /**
     * Same as createInstanceWithHeader with the full header shown.
     */
    public static Fragment createInstance(DayActivity activity, long timestamp) {
        return createInstanceWithHeader(activity, timestamp, true);
    }

    /**
     * Fragment.instantiate builds the fragment through its no-argument constructor and attaches
     * the bundle as its arguments, so both values survive recreation.
     */
    public static Fragment createInstanceWithHeader(DayActivity activity, long timestamp, boolean showHeader) {
        Bundle bundle = new Bundle();
        bundle.putLong("TIMESTAMP", timestamp);
        bundle.putBoolean("SHOW_HEADER", showHeader);
        return Fragment.instantiate(activity, DayFragment.class.getName(), bundle);
    }

    /**
     * The data is reloaded before notifying the adapter, so the redraw sees the new rows; the
     * banner is then refreshed from the same timestamp.
     */
    private void refreshDay() {
        adapter.reloadForDay();
        adapter.notifyDataSetChanged();
        updateHolidayBanner();
    }

    /**
     * The first match wins: own holiday, then group holiday, then a day with no work scheduled;
     * otherwise the banner is hidden. For example, a day that is both a personal and a group
     * holiday shows only the personal one, in the personal holiday colour. Any failure is logged
     * and not rethrown.
     */
    private void updateHolidayBanner() {
        try {
            HolidayItem holiday = ApplicationPreferences.getInstance().getHolidayAt(timestamp);
            HolidayItem groupHoliday = ApplicationPreferences.getInstance().getHolidayForGroup(timestamp);

            if (holiday != null) {
                holidayTextView.setVisibility(View.VISIBLE);
                holidayTextView.setTextColor(ApplicationPreferences.getInstance().getMyHolidayColor());
                // Alpha 10 out of 255 gives a faint tint of the same colour as the text.
                holidayTextView.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().getMyHolidayColor(), 10));
                holidayTextView.setText(getString(R.string.holiday));
                // The description goes on a second line only when it is not blank; otherwise just
                // the label is shown.
                if (!Utils.isBlank(holiday.getDescription())) {
                    holidayTextView.setText(holidayTextView.getText() + "\n" + holiday.getDescription());
                }
            } else if (groupHoliday != null) {
                holidayTextView.setVisibility(View.VISIBLE);
                holidayTextView.setTextColor(ApplicationPreferences.getInstance().getOthersHolidayColor());
                holidayTextView.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().getOthersHolidayColor(), 10));
                holidayTextView.setText(getString(R.string.group_holiday));
                if (!Utils.isBlank(groupHoliday.getDescription())) {
                    holidayTextView.setText(holidayTextView.getText() + "\n" + groupHoliday.getDescription());
                }
            } else if (!ApplicationPreferences.getInstance().hasWorkScheduled(timestamp)) {
                holidayTextView.setVisibility(View.VISIBLE);
                holidayTextView.setTextColor(ApplicationPreferences.getInstance().getNoWorkingDayColor());
                holidayTextView.setBackgroundColor(ColorUtils.setAlphaComponent(ApplicationPreferences.getInstance().getNoWorkingDayColor(), 10));
                holidayTextView.setText(getString(R.string.holiday_no_working));
            } else {
                // INVISIBLE rather than GONE keeps the banner's space, so the list does not jump
                // when a holiday appears or disappears.
                holidayTextView.setText("");
                holidayTextView.setVisibility(View.INVISIBLE);
                holidayTextView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Reapplied after each update so a container's shared height holds whatever text was
            // set.
            if (this.minHolidayHeight > 0) {
                holidayTextView.setMinHeight(this.minHolidayHeight);
            }
            // Reported after every branch, including the hidden one, so a container can shrink its
            // shared height.
            notifyHolidayHeight();
        } catch (Throwable e) {
            RLogger.logException(e);
        }
    }

    private void showPreferencesDialog() {
        // The dialog's result comes back through the listener registered in onCreate under the key
        // for this timestamp.
        DayPreferencesDialog.Companion.show(getParentFragmentManager(), timestamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the key the timestamp stays 0.
        if (getArguments() != null && getArguments().containsKey("TIMESTAMP")) {
            timestamp = getArguments().getLong("TIMESTAMP", 0);
        }

        // The key depends on the timestamp, so only the dialog for this day triggers a refresh.
        // With this fragment as lifecycle owner, results are delivered only while it is started,
        // and the listener is dropped when it is destroyed.
        String resultKey = DayPreferencesDialog.Companion.resultKey(timestamp);
        getParentFragmentManager().setFragmentResultListener(resultKey, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                refreshDay();
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment has no view, and the rest of the setup is skipped.
        if (container == null) {
            return null;
        }
        // The inflated tree is kept in rootView and reused when onCreateView runs again after
        // onDestroyView, so listeners added below must be removed there.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_day, container, false);
        }

        if (getArguments() != null) {
            this.showHeader = getArguments().getBoolean("SHOW_HEADER", true);
        }
        View headerContainer = rootView.findViewById(R.id.headerContainer);
        // Compact mode sets the header to the compact height and removes its bottom margin.
        if (headerContainer != null && !this.showHeader) {
            android.view.ViewGroup.LayoutParams params = headerContainer.getLayoutParams();

            if (params != null) {
                params.height = getResources().getDimensionPixelSize(R.dimen.header_height_compact);
                headerContainer.setLayoutParams(params);
            }
            // The same params object is set again after its margin is changed, so the view picks
            // up the new margin.
            if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams marginParams = (android.view.ViewGroup.MarginLayoutParams) params;
                marginParams.bottomMargin = 0;
                headerContainer.setLayoutParams(marginParams);
            }
        }
        holidayTextView = rootView.findViewById(R.id.holidayTextView);
        if (holidayTextView != null && minHolidayHeight > 0) {
            holidayTextView.setMinHeight(minHolidayHeight);
        }

        // Created once and reused with the kept view. The inflated view's context must be a
        // DayActivity or the cast throws.
        if (adapter == null) {
            adapter = new DayRecyclerAdapter((DayActivity) rootView.getContext());
        }
        // Read again here without checking for the key. The arguments must be present, and a
        // missing key yields 0.
        timestamp = getArguments().getLong("TIMESTAMP");

        TextView dayTitle = rootView.findViewById(R.id.dayTextView);
        if (dayTitle != null) {
            dayTitle.setText(formatDayTitle(timestamp));
            if (!showHeader) {
                // The title shrinks to 16sp when the header is compact.
                dayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            }
        }

        adapter.setDayMillis(timestamp);



        // Scrolling down hides the activity's add button and scrolling up shows it; a zero dy
        // leaves it alone. Each event is then forwarded to the outside scroll listener with the
        // same deltas.
        internalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    ((FloatingActionButton) getActivity().findViewById(R.id.actionbarAddBtn)).hide();
                } else if (dy < 0) {
                    ((FloatingActionButton) getActivity().findViewById(R.id.actionbarAddBtn)).show();
                }
                if (dayScrollListener != null) {
                    dayScrollListener.onScrolled(DayFragment.this, dx, dy);
                }
            }
        };

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView = rootView.findViewById(R.id.appointmentsRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(internalScrollListener);
        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }

        // From here on every appointment event refreshes this day; onDestroyView removes the
        // callback.
        AppointmentsDBHelper.getInstance().addCallBack(this);

        View backBtn = rootView.findViewById(R.id.btnBack);
        View settingsBtn = rootView.findViewById(R.id.btnSettings);
        View menuBtn = rootView.findViewById(R.id.menuBtn);

        // Back and settings buttons must exist in the layout because they are used without null
        // checks; the menu button is optional.
        if (showHeader) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireActivity().onBackPressed();
                }
            });
            settingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreferencesDialog();
                }
            });
            if (menuBtn != null) {
                menuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Orientation can only be toggled when hosted in a DayActivity.
                        if (getActivity() instanceof DayActivity) {
                            ((DayActivity) getActivity()).toggleOrientation();
                        }
                    }
                });
            }

        } else {
            // GONE so the hidden buttons take no space in the compact header.
            backBtn.setVisibility(View.GONE);
            settingsBtn.setVisibility(View.GONE);
            if (menuBtn != null) {
                menuBtn.setVisibility(View.GONE);
            }
        }

        // Shows the banner at once instead of waiting for the first database callback.
        updateHolidayBanner();
        return rootView;
    }

    /**
     * Survives onDestroyView, so later onCreateView calls reuse the same view tree.
     */
    private View rootView;
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView recyclerView;


    @Override
    public void onDestroyView() {
        // Both listeners are removed, because rootView keeps the view and onCreateView adds them
        // again.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (recyclerView != null && internalScrollListener != null) {
            recyclerView.removeOnScrollListener(internalScrollListener);
        }
        // A container must set these listeners again once the view is recreated.
        dayScrollListener = null;
        holidayHeightListener = null;
        scrollListener = null;
        super.onDestroyView();
        // Callback removal failures are logged, so they cannot break view teardown.
        try{
            if(AppointmentsDBHelper.getInstance() != null) {
                AppointmentsDBHelper.getInstance().removeCallBack(this);
            }
        } catch (Throwable t) {
            RLogger.logExceptionWithMessage(t, "Exception in onDestroyView: in DayFragment: " + t);
        }
    }

    /**
     * Every database callback reloads the whole day instead of patching one row, so list and
     * banner are rebuilt from the store on each change.
     */
    @Override
    public void onLoadStarted() {
        refreshDay();
    }

    @Override
    public void onLoadFinished() {
        refreshDay();
    }

    @Override
    public void onAppointmentsLoaded(List appointments) {
        refreshDay();
    }

    @Override
    public void onAppointmentAdded(Appointment appointment) {
        refreshDay();
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        refreshDay();
    }

    @Override
    public void onAppointmentRemoved(Appointment appointment) {
        refreshDay();
    }

    /**
     * Used by a container to give every day column the same banner height. A GONE banner is
     * switched to INVISIBLE so it fills that height while showing nothing, keeping the lists of
     * side-by-side days at the same vertical start.
     */
    public void setMinHeight(int minHeight) {
        this.minHolidayHeight = minHeight;
        if (holidayTextView != null) {
            holidayTextView.setMinHeight(minHeight);
            if (holidayTextView.getVisibility() == View.GONE) {
                holidayTextView.setVisibility(View.INVISIBLE);
            }
            holidayTextView.requestLayout();
        }
    }


    /**
     * Month before day when the preference says so, otherwise day before month; both start with
     * the short weekday name. The calendar uses the default time zone.
     */
    public String formatDayTitle(long dayMillis) {
        Calendar c = Calendar.getInstance(Locale.ENGLISH);

        c.setTimeInMillis(dayMillis);
        if (ApplicationPreferences.getInstance().isFirstMonth()) {
            return DateFormat.format("EEE MM-dd-yyyy", c).toString();
        } else {
            return DateFormat.format("EEE dd-MM-yyyy", c).toString();
        }
    }

    /**
     * Pixel offset from the top of the list content, or 0 before the view exists.
     */
    public int getScrollOffset() {
        if (recyclerView == null) {
            return 0;
        }
        return recyclerView.computeVerticalScrollOffset();
    }

    /**
     * Scrolls by the difference between target and current offset: at 120 with a target of 300 it
     * scrolls by 180. The list's ends limit the move. stopScroll runs first so an ongoing fling
     * does not carry it past the target. scrollBy fires this list's scroll listeners, so the
     * outside listener sees the move too.
     */
    public void scrollToOffset(int targetOffset) {
        if (recyclerView == null) {
            return;
        }
        int currentOffset = recyclerView.computeVerticalScrollOffset();
        recyclerView.stopScroll();
        recyclerView.scrollBy(0, targetOffset - currentOffset);
    }

    public void setDayScrollListener(DayScrollListener listener) {
        this.dayScrollListener = listener;
    }

    /**
     * Reports the current height right away if the banner exists; otherwise the first report comes
     * from updateHolidayBanner.
     */
    public void setHolidayHeightListener(HolidayHeightListener listener) {
        this.holidayHeightListener = listener;
        notifyHolidayHeight();
    }

}
