/*
 * Draws a month grid calendar: the `calendar` field holds the month being shown, and `updateDays`
 * fills a GridView with one midnight Date per cell, starting at the week start before the 1st. The
 * prev/next buttons and horizontal swipes shift that month by one and call `refresh`, which
 * rebuilds the cells on the UI thread. `CalendarAdapter` styles each cell with an
 * appointment-count badge and holiday or no-work colours. It also tags each cell with an int that
 * `handleItemClick` reads back for the `EventHandler`. Every appointments callback simply redraws
 * the whole grid. `init` must inflate before `findViews`, bind views before listeners, and draw
 * last.
 */
package net.selvovex.appointmentsplanner.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.theme.ThemeManager;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class CalendarView extends LinearLayout implements IAppointmentsCallBack {

    /**
     * Static, so it is shared by every instance; it is used for badge text only when the count
     * colour is not dark.
     */
    private static int badgeTextColor = Color.parseColor("#212121");
    /**
     * Only MONTH and YEAR of this field steer the grid, because `updateDays` clones it and resets
     * day and time. So a clamped day from `add(MONTH, 1)` on the 31st does not matter.
     */
    private Calendar calendar = Calendar.getInstance();
    private CalendarAdapter adapter;
    /**
     * Stays null until `setEventHandler` is called; while it is null, taps are ignored and long
     * presses are not consumed.
     */
    private EventHandler eventHandler = null;
    int[] monthSeasons = {2, 2, 3, 3, 3, 0, 0, 0, 1, 1, 1, 2};

    /**
     * The fonts are loaded once per instance from the application context. Regular is for today,
     * bold for in-month days, medium for special days and light for days outside the month.
     */
    private Typeface fontRegular =  ResourcesCompat.getFont(MainApplication.applicationContext, R.font.eczar_regular);
    private Typeface fontSelectedMonth = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.eczar_bold);
    private Typeface fontEvent = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.eczar_medium);
    private Typeface fontOutsideMonth = ResourcesCompat.getFont(MainApplication.applicationContext, R.font.eczar_light);

    /**
     * These starting values are replaced by `applyTheme` during `init`.
     */
    private int primaryTextColor = Color.parseColor("#424242");
    private int secondaryTextColor = Color.parseColor("#424242");
    private GestureDetector gestureDetector;

    private TextView monthTitle;
    private GridView gridView;
    private LinearLayout weekdayHeader;
    private View previousButton, nextButton;
    /**
     * Set by `readDateFormat` before the first `refresh`; `updateDays` formats the month title
     * with it.
     */
    private String dateFormatPattern;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Swipe-left reaches this through `nextButton.performClick()`, so both paths step the month
     * the same way.
     */
    private void onNextClick(View view) {
        calendar.add(Calendar.MONTH, 1);
        refresh();

    }

    private void onPreviousClick(View view) {
        calendar.add(Calendar.MONTH, -1);
        refresh();
    }

    /**
     * Returning true consumes the long press, so no ordinary click follows it. With no handler it
     * returns false and leaves the event alone.
     */
    private boolean handleItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (eventHandler == null)
            return false;
        eventHandler.onDayLongClick((Date) adapterView.getItemAtPosition(i));
        return true;
    }

    private void handleItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (eventHandler == null)
            return;
        // `getView` always sets the tag to 0–3. If the tag is missing or not numeric, the catch
        // keeps the default 0.
        int eventIndex = 0;
        try{
             eventIndex = Integer.parseInt(view.getTag().toString());
        }catch (Throwable throwable){}
        eventHandler.onDayClick((Date) adapterView.getItemAtPosition(i), eventIndex);
    }

    private void readDateFormat(AttributeSet attrs) {
        // Index 0 is the first attribute in `R.styleable.CalendarView`. The `finally` returns the
        // TypedArray even if reading throws.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarView);
        try {
            dateFormatPattern = typedArray.getString(0);
            if (dateFormatPattern == null) {
                dateFormatPattern = "MMM yyyy";
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Builds 35 or 42 consecutive days, hands them to the adapter, then retitles the header.
     */
    private void updateDays() {
        ArrayList<Date> cells = new ArrayList<>();
        // Works on a clone so that moving back to the week start never changes the displayed
        // month.
        Calendar calendar = (Calendar) this.calendar.clone();
        // Zeroing the time makes every cell's Date fall at midnight, and that value is what the
        // adapter passes to the per-day lookups.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Determine the cell for current month's beginning
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. With Monday first, a month beginning on
        // Wednesday (4) gives cell 2, so two days of the previous month lead the grid. Sunday (1)
        // gives -1, which is remapped to 6. With Sunday first the result is already 0–6.
        int monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (ApplicationPreferences.getInstance().isStartWeekWithSunday())
            monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        if (monthBeginningCell == -1)
            monthBeginningCell = 6;


        // Move calendar backwards to the beginning of the week
        calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);

        int monthIndex = this.calendar.get(Calendar.MONTH);
        RLogger.logVerbose("month::" + monthIndex);

        // A 30-day month at cell 5 needs 5+30=35 cells. A 31-day month there needs 36 and gets 42.
        // The indexes listed are the zero-based 31-day months. A February at cell 0 gets 35 cells,
        // and its last week is the next month.
        int endNumberOfCells = 42;
        // Six rows only when a 31-day month starts on the sixth cell or any month starts on the last cell
        if (monthBeginningCell == 5) {
            if (monthIndex != 0 && monthIndex != 2 && monthIndex != 4 && monthIndex != 6 && monthIndex != 7 && monthIndex !=9 && monthIndex !=11)
                endNumberOfCells = 35;
        } else if (monthBeginningCell != 6) {
            endNumberOfCells = 35;
        }

        // Each `getTime()` makes a new Date, so the cells share no mutable state with the moving
        // clone.
        while (cells.size() < endNumberOfCells) {
            cells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The first call creates and attaches the adapter; later calls reuse it and swap its
        // contents.
        if (this.adapter == null) {
            this.adapter = new CalendarAdapter(getContext(), cells);
            gridView.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        } else {
            adapter.clear();
            adapter.addAll(cells);
            adapter.notifyDataSetChanged();
        }


        // The title is formatted from the field, not the shifted clone, so it names the displayed
        // month even when the first cell lies in the previous month.
        DateFormat sdf = new SimpleDateFormat(dateFormatPattern, ApplicationPreferences.getInstance().getLocale());
        monthTitle.setText(sdf.format(this.calendar.getTime()).toUpperCase());
        updateTextColors();
    }

    /**
     * The null checks matter because `findViews` calls `setWeekdayLabels`, which reaches this
     * before `monthTitle` is assigned.
     */
    private void updateTextColors() {
        // Update week header colors
        if (weekdayHeader != null) {
            for (int i = 0; i < weekdayHeader.getChildCount(); i++) {
                View child = weekdayHeader.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(primaryTextColor);
                }
            }
        }

        // Update month title color
        if (monthTitle != null) {
            monthTitle.setTextColor(primaryTextColor);
        }
    }

    // Applies the theme's text colors
    private void applyTheme(Context context) {
        // If anything throws, the stack trace is printed and the previous colours stay in effect.
        // The weekday and title views are recoloured right away.
        try {
            ThemeManager.Companion.getInstance().isDarkModeEnabled(context);

            // Primary colours today and in-month days; secondary colours the leading and trailing
            // days from other months.
            primaryTextColor = ContextCompat.getColor(context, R.color.textColorDayDark);
            secondaryTextColor = ContextCompat.getColor(context, R.color.textColorDayLight);

            // Update all text views
            updateTextColors();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Renders one grid cell per Date. It reads appointment counts and holiday, work and colour
     * settings fresh on every bind, so a redraw is enough to reflect changes.
     */
    private class CalendarAdapter extends ArrayAdapter<Date> {
        private LayoutInflater inflater;

        public CalendarAdapter(Context context, ArrayList<Date> days) {
            super(context, R.layout.calendar_day, days);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The cell date and today's date are both split into fields in the default time zone,
            // and "now" is re-read for every cell.
            Date date = getItem(position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            int day = calendar.get(Calendar.DATE);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);

            Date nowDate = new Date();
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTimeInMillis(nowDate.getTime());
            int dayNow = calendarNow.get(Calendar.DATE);
            int monthNow = calendarNow.get(Calendar.MONTH);
            int yearNow = calendarNow.get(Calendar.YEAR);

            // The recycled view is reused and its background cleared before the cell is restyled.
            if (view == null)
                view = inflater.inflate(R.layout.calendar_day, parent, false);
            view.setBackgroundResource(0);
            TextView txtDate = (TextView) view.findViewById(R.id.txtDate);

            TextView txtEventCount = view.findViewById(R.id.txt_event_count);
            // A count of 0 hides the badge by clearing both its text and its background.
            int countDate = NewAppointmentsManager.Companion.getOrCreateInstance().countAppointmentsOnDay(date.getTime());
            if (countDate == 0) {
                txtEventCount.setText("");
                txtEventCount.setBackgroundResource(0);
            } else {
                txtEventCount.setText("" + countDate);
                txtEventCount.setBackgroundResource(R.drawable.badge_circle);
                // Badge text is white on a dark count colour and `badgeTextColor` otherwise, and
                // the circle is tinted to that same colour.
                if (Utils.isDarkColor(ApplicationPreferences.getInstance().getAppointmentsCountColor()))
                    txtEventCount.setTextColor(Color.WHITE);
                else
                    txtEventCount.setTextColor(badgeTextColor);

                if (txtEventCount.getBackground() != null)
                    txtEventCount.getBackground().setTint(ApplicationPreferences.getInstance().getAppointmentsCountColor());
            }

            // Resetting the tag to 0 keeps a recycled view from carrying over a previous cell's
            // special-day tag.
            view.setTag(0);

            boolean today = day == dayNow && month == monthNow && year == yearNow;
            // Only MONTH is compared, with no year. That is enough because the grid spans at most
            // 42 days, so no cell can share the month number from another year.
            boolean isThisMonth = month == CalendarView.this.calendar.get(Calendar.MONTH);

            //Check holidays
            if (ApplicationPreferences.getInstance().hasHolidayAt(date.getTime())) {
                txtDate.setTextColor(ApplicationPreferences.getInstance().getMyHolidayColor());
                txtDate.setTypeface(fontEvent);
                view.setTag(1);
            } else if (ApplicationPreferences.getInstance().hasHolidayForGroup(date.getTime())) {
                txtDate.setTextColor(ApplicationPreferences.getInstance().getOthersHolidayColor());
                txtDate.setTypeface(fontEvent);
                view.setTag(2);
            } else if (!ApplicationPreferences.getInstance().hasWorkScheduled(date.getTime())) {
                txtDate.setTextColor(ApplicationPreferences.getInstance().getNoWorkingDayColor());
                txtDate.setTypeface(fontEvent);
                view.setTag(3);
            } else {
                if (today) {
                    view.setBackgroundResource(0);
                    txtDate.setTextColor(primaryTextColor);
                    txtDate.setTypeface(fontRegular);
                } else if (!isThisMonth) {
                    txtDate.setTextColor(secondaryTextColor);
                    txtDate.setTypeface(fontOutsideMonth);
                } else {
                    txtDate.setTypeface(fontSelectedMonth);
                    txtDate.setTextColor(primaryTextColor);
                    view.setBackgroundResource(0);
                }
            }

            // This runs after every branch, so today always gets the selected_date background,
            // even on a holiday, and every other cell is cleared.
            if (today) {
                view.setBackgroundResource(R.drawable.selected_date);
            } else {
                view.setBackgroundResource(0);
            }
            txtDate.setText(String.valueOf(calendar.get(Calendar.DATE)));
            return view;
        }
    }

    /**
     * Needs `findViews` to have run first, because the buttons and the grid are dereferenced here.
     */
    private void setupClickListeners() {
        nextButton.setOnClickListener(view -> onNextClick(view));

        previousButton.setOnClickListener(view -> onPreviousClick(view));

        gridView.setOnItemLongClickListener((adapterView, view, i, l) -> handleItemLongClick(adapterView, view, i, l));

        gridView.setOnItemClickListener((adapterView, view, i, l) -> handleItemClick(adapterView, view, i, l));

    }

    /**
     * `setWeekdayLabels` runs as soon as the header is found, before the title and grid are
     * assigned.
     */
    private void findViews() {
        weekdayHeader = findViewById(R.id.weekday_header);
        setWeekdayLabels();
        previousButton = findViewById(R.id.previous_month_button);
        nextButton = findViewById(R.id.next_month_button);
        monthTitle = (TextView) findViewById(R.id.monthTitle);
        gridView = (GridView) findViewById(R.id.gridView);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with `this` as root attaches the layout as children of this view, which is
        // what lets the `findViewById` calls below work.
        inflater.inflate(R.layout.view_calendar_selvovex, this);
        // Read date format from the XML attributes.
        readDateFormat(attrs);

        findViews();

        setupClickListeners();



        setupGestureDetector(context);

        applyTheme(context);

        // Draw all the days just like when month changes.
        refresh();
    }

    /**
     * Setting DAY_OF_WEEK moves within the current week, and only the formatted short day name is
     * used. The column order follows the same Sunday- or Monday-first preference that `updateDays`
     * uses for its offset.
     */
    private void setWeekdayLabels() {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        DateFormat sdf = new SimpleDateFormat("EEE", ApplicationPreferences.getInstance().getLocale());
        if (ApplicationPreferences.getInstance().isStartWeekWithSunday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            TextView tv0 = ((TextView) weekdayHeader.findViewById(R.id.tv_day0));
            tv0.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            TextView tv1 = ((TextView) weekdayHeader.findViewById(R.id.tv_day1));
            tv1.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            TextView tv2 = ((TextView) weekdayHeader.findViewById(R.id.tv_day2));
            tv2.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            TextView tv3 = ((TextView) weekdayHeader.findViewById(R.id.tv_day3));
            tv3.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            TextView tv4 = ((TextView) weekdayHeader.findViewById(R.id.tv_day4));
            tv4.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            TextView tv5 = ((TextView) weekdayHeader.findViewById(R.id.tv_day5));
            tv5.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            TextView tv6 = ((TextView) weekdayHeader.findViewById(R.id.tv_day6));
            tv6.setText(sdf.format(calendar.getTime()).toUpperCase());
        } else {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            TextView tv0 = ((TextView) weekdayHeader.findViewById(R.id.tv_day0));
            tv0.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            TextView tv1 = ((TextView) weekdayHeader.findViewById(R.id.tv_day1));
            tv1.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            TextView tv2 = ((TextView) weekdayHeader.findViewById(R.id.tv_day2));
            tv2.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            TextView tv3 = ((TextView) weekdayHeader.findViewById(R.id.tv_day3));
            tv3.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            TextView tv4 = ((TextView) weekdayHeader.findViewById(R.id.tv_day4));
            tv4.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            TextView tv5 = ((TextView) weekdayHeader.findViewById(R.id.tv_day5));
            tv5.setText(sdf.format(calendar.getTime()).toUpperCase());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            TextView tv6 = ((TextView) weekdayHeader.findViewById(R.id.tv_day6));
            tv6.setText(sdf.format(calendar.getTime()).toUpperCase());
        }

        updateTextColors();
    }

    /**
     * Posts `updateDays` through the MainActivity instance; when it is already on the UI thread,
     * `runOnUiThread` runs it at once. If `getInstance()` is null nothing is drawn. If the call
     * throws, `updateDays` runs on the calling thread.
     */
    public void refresh() {
        try {
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().runOnUiThread(() -> updateDays());
        }catch (Throwable throwable){
            updateDays();
        }
    }

    /**
     * Each appointments callback just redraws; the grid re-reads every count when it binds.
     */
    @Override
    public void onLoadStarted() {
        refresh();
    }

    @Override
    public void onLoadFinished() {
        refresh();
    }

    @Override
    public void onAppointmentsLoaded(List appointments) {
        refresh();
    }

    @Override
    public void onAppointmentAdded(Appointment appointment) {
        refresh();
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        refresh();
    }

    @Override
    public void onAppointmentRemoved(Appointment appointment) {
        refresh();
    }

    /**
     * Every touch is shown to the detector so swipes over the grid are seen. Returning the
     * superclass result means this view does not itself intercept, and children still get their
     * taps.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

    public interface EventHandler {
        /**
         * `eventType` is the cell tag from `getView`: 0 for an ordinary day, or 1–3 for the
         * special-day branches.
         */
        void onDayClick(Date date, int eventType);

        void onDayLongClick(Date date);
    }

    /**
     * Assign event handler to be passed needed events
     */
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distances are compared in pixels from `getX`/`getY`, and velocities in pixels per second
         * as GestureDetector reports them.
         */
        private static final int SWIPE_THRESHOLD = 120;
        private static final int SWIPE_VELOCITY_THRESHOLD = 200;

        CalendarView calendarView;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Toast.makeText(calendarView.getContext(), "toast", Toast.LENGTH_SHORT).show();
            if (e1.getX() - e2.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // Right to left
                calendarView.calendar.add(Calendar.MONTH, -1);
                calendarView.refresh();
                return true;
            }
            if (e2.getX() - e1.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // Left to right
                calendarView.calendar.add(Calendar.MONTH, 1);
                calendarView.refresh();
                return true;
            }
            // Vertical flings past both thresholds return true but leave the month unchanged.
            if (e1.getY() - e2.getY() > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Bottom to top
                return true;
            }
            // Top to bottom
            return e2.getY() - e1.getY() > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD;
        }
    }

    /**
     * Swipes are turned into button clicks, so they take exactly the same path as tapping the
     * arrows. The lambdas read the button fields when a swipe happens.
     */
    public void setupGestureDetector(Context context){
        this.gestureDetector = new GestureDetector(context, new ParentGestureListener(context, new ParentGestureListener.OnParentEventGestureListener() {
            @Override
            public void onSwipeRight() {
                previousButton.performClick();
            }

            @Override
            public void onSwipeLeft() {
                nextButton.performClick();
            }
        }));
    }

}
