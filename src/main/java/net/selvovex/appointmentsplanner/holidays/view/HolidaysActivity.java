/*
 * A screen that lists holidays and lets the user add, edit or delete them, pick a group, and
 * toggle a calendar option. onCreate sets the layout, and initViews finds the views, installs the
 * inset handling and creates the progress dialog. It then builds HolidayPresenter and asks it to
 * load. From then on the presenter calls the ViewOps methods to switch between list and empty
 * state, show progress, fill the group spinner and show the switch. Taps, adapter callbacks and
 * dialog confirmations go back to the presenter. The bottom system inset is added to a content
 * view's padding and to the add button's margin.
 */
package net.selvovex.appointmentsplanner.holidays.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.List;

import net.selvovex.appointmentsplanner.BaseActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.InfoDialog;
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog;
import net.selvovex.appointmentsplanner.drawer.model.EmailAdapter;
import net.selvovex.appointmentsplanner.holidays.HolidaysMVP;
import net.selvovex.appointmentsplanner.holidays.presenter.HolidayPresenter;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.RLogger;

/**
 * Serves at once as the presenter's view, the adapter's callback and the holiday dialog's
 * confirmation callback.
 */
public class HolidaysActivity extends BaseActivity implements View.OnClickListener, HolidayAdapter.HolidayCallback, HolidaysMVP.ViewOps, HolidaysMVP.NewHolidayCallback {

    private HolidaysMVP.PresenterOps presenter;
    /**
     * Created in initViews. Cancelling it finishes the activity.
     */
    protected ProgressDialog progressDialog;
    private HolidayAdapter holidayAdapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;
    private FloatingActionButton fab;
    private SwitchCompat toggleSwitch;
    private EmailAdapter emailAdapter;
    private Spinner groupSpinner;
    private View adContainer;
    private View paddedView;
    /**
     * The baseline padding of paddedView, read once before any inset is added, so repeated inset
     * dispatches never stack on each other.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * The baseline bottom margin of the add button. fabMarginKnown records whether it has been
     * read yet.
     */
    private int fabBottomMargin;
    private boolean fabMarginKnown;
    /**
     * Guards the one-time baseline capture and listener registration in setupInsets.
     */
    private boolean insetsApplied;
    /**
     * The last bottom inset seen, which setupInsets reapplies.
     */
    private int bottomInset;
    
    {
        // These are the same values as the field defaults.
        fabMarginKnown = false;
        insetsApplied = false;
        bottomInset = 0;
    }

    private void initViews(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar)); //Set the toolbar to replace the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Enable the back button on the toolbar.
        }
        toggleSwitch = (SwitchCompat) findViewById(R.id.toggleSwitch);
        emptyImage = (ImageView) findViewById(R.id.noEventsImage);
        emptyText = (TextView) findViewById(R.id.noEventsText);
        emptyView = findViewById(R.id.no_events_view);

        findViewById(R.id.infoButton).setOnClickListener(this);
        paddedView = findViewById(R.id.paddedView);

        fab = (FloatingActionButton) findViewById(R.id.holidaysFab);
        fab.setOnClickListener(this);

        // The presenter reaches this adapter through getAdapter.
        holidayAdapter = new HolidayAdapter(this, this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(holidayAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs after paddedView and fab are assigned, because it reads their current padding and
        // margin as baselines.
        setupInsets();

        // Cancelling the loading dialog closes the whole screen.
        progressDialog = RProgressDialog.create(this, getString(R.string.msgLoading), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Created last so that every view field the ViewOps methods use is already assigned when
        // loadHolidays runs.
        presenter = new HolidayPresenter(this, this);
        presenter.loadHolidays();
    }

    /**
     * Example: a baseline bottom padding of 16 and an extra of 48 give 64, while the other sides
     * keep their baselines. Does nothing until paddedView has been found.
     */
    private void applyPadding(int extraBottom) {
        if (paddedView == null) {
            return;
        }
        paddedView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + extraBottom);
    }

    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        // The bottom navigation-bar inset becomes bottomInset. Both the padding and the add
        // button's margin are then recomputed from their baselines using it.
        bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        applyPadding(bottomInset);
        applyFabMargin(bottomInset);
        return insets;
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        presenter.setShowOnCalendar(isChecked);
    }

    /**
     * Can be called more than once. The baselines and the listener are set up only the first time,
     * and the current bottomInset (0 before any dispatch) is applied on every call.
     */
    private void setupInsets() {
        if (paddedView != null) {
            if (!insetsApplied) {
                paddingLeft = paddedView.getPaddingLeft();
                paddingTop = paddedView.getPaddingTop();
                paddingRight = paddedView.getPaddingRight();
                paddingBottom = paddedView.getPaddingBottom();
                // A dispatch is requested right after registration so the new listener receives
                // the current insets.
                ViewCompat.setOnApplyWindowInsetsListener(paddedView, (view, insets) -> onApplyInsets(view, insets));
                paddedView.requestApplyInsets();
                insetsApplied = true;
            }
        }
        // The baseline is recorded only when the layout params carry margins. Otherwise no margin
        // is ever changed.
        if (fab != null && !fabMarginKnown) {
            ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                fabBottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
                fabMarginKnown = true;
            }
        }
        if (adContainer == null) {
            adContainer = findViewById(R.id.adContainer);
        }
        applyPadding(bottomInset);
        applyFabMargin(bottomInset);
    }

    /**
     * The margin is the baseline plus extraBottom, for example 16 + 48 = 64. setLayoutParams is
     * called only when that differs from the current margin, so an unchanged inset causes no new
     * layout request.
     */
    private void applyFabMargin(int extraBottom) {
        if (fab == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            // Captures the baseline here if setupInsets has not, so the first margin seen is
            // treated as the baseline.
            if (!fabMarginKnown) {
                fabBottomMargin = margins.bottomMargin;
                fabMarginKnown = true;
            }
            int newBottomMargin = fabBottomMargin + extraBottom;
            if (margins.bottomMargin != newBottomMargin) {
                margins.bottomMargin = newBottomMargin;
                fab.setLayoutParams(margins);
            }
        }
    }

    /**
     * Runs on every resume, so the premium check is repeated each time the screen returns. For
     * premium users, both the container and the ad view are hidden. Otherwise the container is
     * shown, and the ad view is shown when an ad loads or hidden when loading fails.
     */
    private void loadAd(){
        View adContainer = (View) findViewById(R.id.adContainer);
        final AdView adView = (AdView) findViewById(R.id.mAdView);

        if(BillingUtils.isPremium()){
            adContainer.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    RLogger.logVerbose("Ad failed to lad " + errorCode);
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

    @Override
    public void hideSwitchRow() {
        // Hides both the switch and its row. showSwitch makes both visible again.
        toggleSwitch.setVisibility(View.GONE);
        findViewById(R.id.toggleRow).setVisibility(View.GONE);
    }

    @Override
    public void showInfoButton() {
        findViewById(R.id.infoButton).setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress() {
        showProgressMessage(getString(R.string.msgLoading));
    }

    @Override
    public void dismissProgress() {
        // Relies on initViews having created the dialog.
        progressDialog.dismiss();
    }

    /**
     * Any Throwable from setting the message or showing the dialog is logged and not passed on.
     */
    public void showProgressMessage(String message) {
        try {
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in CloudBackupActivity in showProgressBar");
        }
    }

    @Override
    public boolean onHolidayConfirmed(HolidayItem original, String title, long timeStart, long timeEnd) {
        // If both values are below 10, they go to the presenter unchanged. In every other case
        // they are treated as millisecond times and widened to whole local days.
        if(timeStart < 10 && timeEnd < 10){
            return presenter.saveHoliday(original, title, timeStart, timeEnd);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStart);
            // The start is moved to midnight of its own day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Equality is tested on the raw values, before any rounding. Equal values give
            // midnight for both start and end. Times of 08:00 and 17:00 on the same day are
            // unequal, so they become that day's midnight and 23:59:59.
            if(timeStart == timeEnd){
                return presenter.saveHoliday(original, title, calendar.getTimeInMillis(), calendar.getTimeInMillis());
            } else {
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTimeInMillis(timeEnd);
                // The end is moved to the last second of its own day. The millisecond field is set
                // to 59, so the end falls at 23:59:59.059.
                calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                calendarEnd.set(Calendar.MINUTE, 59);
                calendarEnd.set(Calendar.SECOND, 59);
                calendarEnd.set(Calendar.MILLISECOND, 59);
                return presenter.saveHoliday(original, title, calendar.getTimeInMillis(), calendarEnd.getTimeInMillis());
            }
        }
    }

    @Override
    public void showErrorToast() {
        Toast.makeText(this, getString(R.string.err_no_events_exported), Toast.LENGTH_SHORT).show();
    }

    /**
     * Must run before setGroups, which uses the groupSpinner and emailAdapter assigned here.
     */
    @Override
    public void showEmailSpinner() {
        View groupLayout = findViewById(R.id.groupLayout);
        groupLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.viewDivider8).setVisibility(View.VISIBLE);
        groupSpinner = (Spinner) findViewById(R.id.groupSpinner);
        // The spinner background is rebuilt from its constant state and tinted with a fixed color
        // before being installed.
        Drawable mDrawable = groupSpinner.getBackground().getConstantState().newDrawable();
        mDrawable.setColorFilter(Color.parseColor("#009688"), PorterDuff.Mode.SRC_ATOP);
        groupSpinner.setBackground(mDrawable);
        emailAdapter = new EmailAdapter(this);
        emailAdapter.setCompact(true);
        groupSpinner.setAdapter(emailAdapter);
    }

    @Override
    public void setGroups(final List groups, final MyGroupItem selectedGroup) {
        // The old listener is removed before the groups change. A new one is installed only after
        // the initial selection has been set, inside the task posted to the spinner.
        groupSpinner.setOnItemSelectedListener(null);
        emailAdapter.setGroups(groups);
        groupSpinner.post(new Runnable() {
            @Override
            public void run() {
                int position = emailAdapter.getGroupPosition(selectedGroup);
                // Any negative position falls back to the first entry.
                if(position >= 0){
                    groupSpinner.setSelection(position);
                    emailAdapter.setSelectedPosition(position);
                } else {
                    groupSpinner.setSelection(0);
                    emailAdapter.setSelectedPosition(0);
                }
                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Keeps the adapter's marked position in step with the spinner before the
                        // presenter is told.
                        emailAdapter.setSelectedPosition(position);
                        presenter.onGroupSelected(emailAdapter.getGroupItem(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });
    }

    @Override
    public HolidayAdapter getAdapter() {
        return holidayAdapter;
    }

    @Override
    public void showList() {
        // showList and showEmptyState each make exactly one of the list and the empty view
        // visible.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmptyState(int drawableResource, String text) {
        emptyView.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(drawableResource);
        emptyText.setText(text);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showEditDialog(HolidayItem holiday) {
        // The edit and new-holiday dialogs both use this activity as their callback, so
        // confirmations end up in onHolidayConfirmed. The edit form gets the existing holiday, and
        // the new form gets null.
        NewHolidayDialog.showNewHolidayDialog(this, holiday, this);
    }

    @Override
    public void onDeleteRequested(HolidayItem holiday) {
        presenter.onHolidayClick(holiday);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.holidaysFab) {
            presenter.onAddClicked();
        } else if (view.getId() == R.id.infoButton){
            InfoDialog.showMessage(this, getString(R.string.holidays_info));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidays);
        // initViews must follow setContentView, because it finds every view by id.
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //When the user presses the home button on the toolbar, go back.
        if (item.getItemId() == android.R.id.home) {
            // The item is still passed to super after onBackPressed.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAd();
    }

    @Override
    protected void onDestroy() {
        AdView adView = findViewById(R.id.mAdView);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onHolidayClicked(HolidayItem holiday) {
        presenter.onHolidayDelete(holiday);
    }

    @Override
    public void resetView() {

    }

    @Override
    public void showNewHolidayDialog() {
        NewHolidayDialog.showNewHolidayDialog(this, null, this);
    }

    @Override
    public void showSwitch(String text, boolean showOnCalendar) {
        toggleSwitch.setVisibility(View.VISIBLE);
        toggleSwitch.setChecked(showOnCalendar);
        // On the first call no listener is set yet when setChecked runs, so the initial state is
        // not sent to presenter.setShowOnCalendar. Later toggles are sent.
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> HolidaysActivity.this.onSwitchChanged(buttonView, isChecked));
        findViewById(R.id.toggleRow).setVisibility(View.VISIBLE);
    }
}
