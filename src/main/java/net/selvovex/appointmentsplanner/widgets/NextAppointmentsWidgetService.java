/*
 * Supplies the rows of a home-screen collection widget that lists upcoming appointments. The
 * service gives each request a new factory bound to the application context. The factory loads
 * future appointments from the shared appointments manager in onCreate, reloads them and the
 * dark-theme preference in onDataSetChanged, and builds one RemoteViews row per appointment in
 * getViewAt. Each row is coloured from the appointment's colour, and empty optional sections are
 * hidden. The list field and darkTheme flag are shared between the data callbacks and the
 * row-building calls, so rows reflect whatever the last reload stored.
 */
package net.selvovex.appointmentsplanner.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.ExtensionsKt;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class NextAppointmentsWidgetService extends RemoteViewsService {

    @Override
    public void onCreate() {
        super.onCreate();
        RLogger.logVerbose("NextAppointmentsWidget onCreate");
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a fresh factory and passes it the application context rather than the
        // service instance.
        return new NextAppointmentsWidgetFactory(getApplicationContext());
    }

    static class NextAppointmentsWidgetFactory implements RemoteViewsFactory {
        private final SimpleDateFormat dateFormat;
        private final Context context;
        private final int noSelection = -1;
        /**
         * Default dark-grey text colour for rows; getViewAt switches to white when the label
         * colour is dark.
         */
        private final int textColor = Color.parseColor("#212121");
        /**
         * Raw list of Appointment objects, cast per item. It is null until onCreate runs; after
         * that, loads store an empty list instead of null.
         */
        private List appointments;
        private NewAppointmentsManager appointmentsManager;
        private boolean darkTheme = false;

        public NextAppointmentsWidgetFactory(Context context) {
            dateFormat = new SimpleDateFormat("dd MMMM");
            this.context = context;
            this.context.setTheme(R.style.AppTheme);
            appointmentsManager = NewAppointmentsManager.Companion.getOrCreateInstance();
            // Read once here and again on each onDataSetChanged, so a theme change shows only
            // after the widget data is reloaded.
            darkTheme = ApplicationPreferences.getInstance().isDarkTheme();
        }

        @Override
        public int getCount() {
            return appointments != null ? appointments.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions are logged and given id 0 instead of throwing. The list must
            // already be loaded, since a null list would fail on size().
            if (position < appointments.size() && position >= 0) {
                // The start time in milliseconds is the row id, and hasStableIds returns true, so
                // two appointments with the same start time share an id.
                return ((Appointment) appointments.get(position)).getStartTime();
            } else {
                RLogger.logErrorWithTag("NextAppointmentsWidget", "Invalid position in getItemId: " + position + ", list size: " + appointments.size());
                return 0;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(context.getPackageName(), R.layout.widget_loading_view);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            if (position >= appointments.size() || position < 0) {
                RLogger.logErrorWithTag("NextAppointmentsWidget", "Invalid position: " + position + ", list size: " + appointments.size());
                // An invalid position yields the loading layout instead of a row.
                return new RemoteViews(context.getPackageName(), R.layout.widget_loading_view);
            }
            final Appointment item = (Appointment) appointments.get(position);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_item_row);
            view.setInt(R.id.relativelayout_item_content, "setBackgroundColor", ExtensionsKt.parseColorOrDefault(item.getColor()));
            // The label colour uses a fallback shade in dark theme and a light shade otherwise;
            // the content background above always uses parseColorOrDefault.
            int bgColor = darkTheme ? ExtensionsKt.parseFallbackColor(item.getColor()) : ExtensionsKt.parseLightColor(item.getColor());
            // On API 31 and later the label is tinted through setBackgroundTintList; earlier
            // versions replace its background colour directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ColorStateList list = ColorStateList.valueOf(bgColor);
                view.setColorStateList(R.id.view_item_color_label, "setBackgroundTintList", list);
            } else {
                view.setInt(R.id.view_item_color_label, "setBackgroundColor", bgColor);
            }
            // Contrast is judged against the label colour bgColor, not the content background:
            // white text on a dark label, otherwise the default grey.
            int textColor = Utils.isDarkColor(bgColor)
                    ? Color.WHITE
                    : this.textColor;
            // The "dd MMMM" pattern gives text such as "05 March", with month names in the default
            // locale.
            view.setTextViewText(R.id.textview_item_date, dateFormat.format(new Date(item.getStartTime())));
            view.setTextColor(R.id.textview_item_date, textColor);
            view.setTextViewText(R.id.textview_item_time, Utils.formatHour(item.getStartTime()));
            view.setTextColor(R.id.textview_item_time, textColor);
            view.setTextViewText(R.id.textview_item_title, item.getTitleConfidentialAware());
            view.setTextColor(R.id.textview_item_title, textColor);
            // Each optional section explicitly sets GONE when empty and VISIBLE otherwise, so no
            // row relies on the layout's default visibility.
            if (Utils.isBlank(item.getDescription())) {
                view.setViewVisibility(R.id.textview_item_description, View.GONE);
            } else {
                view.setViewVisibility(R.id.textview_item_description, View.VISIBLE);
                view.setTextViewText(R.id.textview_item_description, item.getDescriptionConfidentialAware());
                view.setTextColor(R.id.textview_item_description, textColor);
            }
            if (Utils.isBlank(item.getAddress())) {
                view.setViewVisibility(R.id.view_item_location, View.GONE);
            } else {
                view.setViewVisibility(R.id.view_item_location, View.VISIBLE);
                view.setTextViewText(R.id.textview_item_location_address, item.getAddressConfidentialAware());
                view.setTextColor(R.id.image_item_location, textColor);
                view.setTextColor(R.id.textview_item_location_address, textColor);
            }
            // A null, zero or negative price hides the price section.
            if (item.getPrice() == null || item.getPrice() <= 0) {
                view.setViewVisibility(R.id.view_item_price, View.GONE);
            } else {
                view.setViewVisibility(R.id.view_item_price, View.VISIBLE);
                view.setTextViewText(R.id.textview_item_price_price, item.getPriceStringConfidentialAware());
                view.setTextColor(R.id.image_item_price, textColor);
                view.setTextColor(R.id.textview_item_price_price, textColor);
            }

            // The colour label is looked up by the appointment's colour string; the area shows
            // only when that lookup returns a non-empty label.
            ColorLabelCloudItem colorLabelCloudItem = ApplicationPreferences.getInstance().getColorLabel(item.getColor());
            if (colorLabelCloudItem != null && colorLabelCloudItem.getLabel() != null && !colorLabelCloudItem.getLabel().isEmpty()) {
                view.setViewVisibility(R.id.view_item_color_area, View.VISIBLE);
                view.setTextViewText(R.id.textview_item_color_area_label,  colorLabelCloudItem.getLabel());
                view.setTextColor(R.id.image_item_color_area, textColor);
                view.setTextColor(R.id.textview_item_color_area_label, textColor);
            } else {
                view.setViewVisibility(R.id.view_item_color_area, View.GONE);
            }

            // An empty fill-in intent adds no per-row extras, so a click on the label is handled
            // by the widget's pending-intent template alone.
            Intent fillInIntent = new Intent();
            view.setOnClickFillInIntent(R.id.view_item_color_label, fillInIntent);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Only list_item_row is counted here; the loading layout is supplied separately
            // through getLoadingView.
            return 1;
        }

        @Override
        public void onCreate() {
            // A null result is replaced by an empty list so getCount, getItemId and getViewAt can
            // call size().
            appointments = appointmentsManager.getFutureAppointments();
            if (appointments == null) {
                appointments = new ArrayList();
            }
            RLogger.logVerbose("NextAppointmentsWidget onCreate");
        }

        @Override
        public void onDataSetChanged() {
            appointments = appointmentsManager.getFutureAppointments();
            if (appointments == null) {
                appointments = new ArrayList();
            }
            // Rereads the dark-theme flag so a preference change applies from the next refresh
            // onward.
            darkTheme = ApplicationPreferences.getInstance().isDarkTheme();
            RLogger.logVerbose("NextAppointmentsWidget onDataSetChanged");
        }

        @Override
        public void onDestroy() {
            if (appointments != null) {
                appointments.clear();
            }
        }
    }
}
