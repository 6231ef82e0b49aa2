/*
 * The home screen: a calendar, a list of pending appointments laid out in reverse order, and an
 * SMS reminder banner. The views are built once, when rootView is first inflated, and are reused
 * whenever the fragment's view is requested again. Between onStart and onStop the fragment is
 * registered with AppointmentsDBHelper, and every appointment event is routed to
 * refreshAppointments. That method refreshes the calendar, the adapter, the activity title and the
 * banner. onDataChanged then adjusts the empty hint and swipe-to-refresh according to the
 * adapter's item count. Public helpers show and hide the loading dialog and the empty-state view,
 * and the empty-state helpers post their work to the UI thread.
 */
package net.selvovex.appointmentsplanner.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;
import java.util.List;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.customViews.CalendarView;
import net.selvovex.appointmentsplanner.customViews.WrapContentLinearLayoutManager;
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.day.DayActivity;
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog;
import net.selvovex.appointmentsplanner.home.adapter.PendingAppointmentsAdapter;
import net.selvovex.appointmentsplanner.home.adapter.PendingAppointmentsItemDecoration;
import net.selvovex.appointmentsplanner.home.interfaces.IPendingAppointments;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class HomeFragment extends Fragment implements IAppointmentsCallBack, IPendingAppointments {


    protected View rootView;
    protected ProgressDialog loadingDialog;
    private PendingAppointmentsAdapter appointmentsAdapter;
    private RecyclerView recyclerView;
    private View emptyStateView;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CalendarView calendarView;

    private View smsBannerView;
    private SmsReminderBannerHelper smsBannerHelper;

    private void setupViews() {
        emptyStateView = rootView.findViewById(R.id.emptyStateView);
        // Created once here; showLoadingDialogWithMessage only changes its message and shows it.
        // The cancel listener does nothing.
        loadingDialog = RProgressDialog.create(getActivity(), getString(R.string.splash_loading), false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        emptyText = rootView.findViewById(R.id.emptyText);
        recyclerView = rootView.findViewById(R.id.recycle_view);

        calendarView = rootView.findViewById(R.id.calendarView);
        calendarView.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayClick(Date date, int count) {
                // Opens DayActivity for the tapped date's time in milliseconds. The appointment
                // count passed with the tap is not used.
                DayActivity.start(getActivity(), date.getTime());
            }

            @Override
            public void onDayLongClick(Date date) {

            }
        });

        appointmentsAdapter = new PendingAppointmentsAdapter((MainActivity) getActivity(), this);

        recyclerView.setAdapter(appointmentsAdapter);
        // Converts 90 dp to pixels for the current screen density before handing the value to the
        // item decoration.
        recyclerView.addItemDecoration(new PendingAppointmentsItemDecoration(Utils.dpToPx(requireActivity(), 90)));
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());

        ((LinearLayoutManager) layoutManager).setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down only stops the spinner; no data is reloaded here.
                try {
                    HomeFragment.this.swipeRefreshLayout.setRefreshing(false);
                } catch (Throwable th) {
                    RLogger.logOrReportException(th, "onRefresh HomeFragment", true);
                    HomeFragment.this.swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Fills the list once during setup, before onStart registers for database callbacks and
        // refreshes again.
        appointmentsAdapter.refresh();

        // Initialize SMS reminder banner
        smsBannerView = rootView.findViewById(R.id.sms_reminder_banner);
        // The helper is a process-wide singleton, so a banner dismissed for the session stays
        // dismissed when this fragment is recreated.
        smsBannerHelper = SmsReminderBannerHelper.getInstance();
        smsBannerHelper.setupBannerListeners(smsBannerView, getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing rootView keeps setupViews from running twice, which would attach duplicate
        // listeners and add a second item decoration.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            setupViews();
        }

        return rootView;
    }

    @Override
    public void onLoadStarted() {
        refreshAppointments();
    }

    @Override
    public void onLoadFinished() {
        refreshAppointments();
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> appointments) {
        refreshAppointments();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing the registration in onStop limits refreshes to while the
        // fragment is started. The refresh that follows picks up any changes made while it was
        // stopped.
        AppointmentsDBHelper.getInstance().addCallBack(this);
        refreshAppointments();
        // Scroll to active appointment after UI is ready
        scrollToActiveAppointment();
        updateSmsBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAppointmentAdded(Appointment appointment) {
        refreshAppointments();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppointmentsDBHelper.getInstance().removeCallBack(this);
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        refreshAppointments();
    }

    @Override
    public void onAppointmentRemoved(Appointment appointment) {
        refreshAppointments();
    }

    @Override
    public void onDataChanged() {
        swipeRefreshLayout.setRefreshing(false);

        // With no items, the hint is cleared and swipe-to-refresh is disabled. Otherwise swiping
        // is enabled and the "older appointments" hint is shown.
        if (appointmentsAdapter == null || appointmentsAdapter.getItemCount() == 0) {
            emptyText.setText(null);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
            emptyText.setText(getString(R.string.swipe_down_for_older));
        }
    }

    public void hideEmptyStateOnUiThread() {
        // Does nothing before setupViews has run or while the fragment is detached from its
        // activity.
        if (emptyStateView != null && getActivity() != null) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideEmptyState();
                    }
                });
            } catch (Throwable th) {
                RLogger.logException(th);
            }
        }
    }

    public void dismissLoadingDialog() {
        // Requires setupViews to have run, because loadingDialog is only assigned there.
        loadingDialog.dismiss();
    }

    public void refreshAppointments() {
        RLogger.logVerbose("refreshAl in HomeFragment");
        // Skipped when detached. Otherwise the cast and requireActivity assume the host is a
        // MainActivity.
        if (getActivity() != null) {
            calendarView.refresh();
            appointmentsAdapter.refresh();
            ((MainActivity) requireActivity()).updateTitle();
            updateSmsBanner();
        }
    }

    public void showEmptyStateOnUiThread() {
        if (emptyStateView != null && getActivity() != null) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEmptyState();
                    }
                });
            } catch (Throwable th) {
                RLogger.logException(th);
            }
        }
    }

    public void showLoadingDialog() {
        showLoadingDialogWithMessage(getString(R.string.splash_loading));
    }

    public void showLoadingDialogWithMessage(String message) {
        try {
            loadingDialog.setMessage(message);
            loadingDialog.show();
        } catch (Throwable th) {
            RLogger.logException(th);
        }
    }

    private void hideEmptyState() {
        emptyStateView.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        emptyStateView.setVisibility(View.VISIBLE);
    }

    /**
     * Scrolls to the currently active appointment in the RecyclerView.
     * Called when the home fragment starts.
     */
    private void scrollToActiveAppointment() {
        try {
            if (recyclerView == null || appointmentsAdapter == null) {
                RLogger.logVerbose("scrollToActiveAppointment: views not initialized");
                return;
            }

            int activePos = appointmentsAdapter.getActivePosition();
            RLogger.logVerbose("scrollToActiveAppointment: active position = " + activePos);

            // A negative position means no active appointment. Posting delays the scroll until the
            // RecyclerView has handled pending layout work. Example: position 3 is aligned at
            // offset 0 from the layout's start edge, which the reversed layout places at the
            // bottom.
            if (activePos >= 0) {
                final int finalActivePos = activePos;
                RLogger.logVerbose("scrollToActiveAppointment: scrolling to position " + finalActivePos);
                recyclerView.post(() -> scrollToPosition(finalActivePos));
            } else {
                RLogger.logVerbose("scrollToActiveAppointment: no active appointment found");
            }
        } catch (Throwable th) {
            RLogger.logExceptionWithMessage(th, "scrollToActiveAppointment error");
        }
    }


    private void scrollToPosition(int position) {
        try {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (lm != null) {
                lm.scrollToPositionWithOffset(position, 0);
            }
        } catch (Throwable th) {
            RLogger.logException(th);
        }
    }

    /**
     * Updates the SMS reminders banner visibility and text.
     * Shows the banner if there are SMS reminders to manage.
     */
    private void updateSmsBanner() {
        try {
            // Called from both onStart and refreshAppointments; it returns early when the fragment
            // is not attached.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            if (smsBannerView == null || smsBannerHelper == null) {
                RLogger.logVerbose("SMS banner views not initialized");
                return;
            }

            // shouldShowBanner also reloads the past and today reminder lists, so updateBannerText
            // must come after it to count the fresh lists.
            if (smsBannerHelper.shouldShowBanner()) {
                smsBannerHelper.updateBannerText(smsBannerView);
                smsBannerView.setVisibility(View.VISIBLE);
            } else {
                smsBannerView.setVisibility(View.GONE);
            }
        } catch (Throwable th) {
            // Any failure hides the banner instead of leaving stale text visible.
            RLogger.logExceptionWithMessage(th, "Error updating SMS banner in HomeFragment");
            if (smsBannerView != null) {
                smsBannerView.setVisibility(View.GONE);
            }
        }
    }

}
