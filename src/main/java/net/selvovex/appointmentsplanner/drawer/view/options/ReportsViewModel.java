/*
 * Drawer option that opens ReportsActivity; the icon and a localized title go to the base option
 * at construction.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.app.Activity;
import android.content.Intent;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.reports.ReportsActivity;

public class ReportsViewModel extends NavigationDrawerOptionViewModel {

    private final Activity activity;

    public ReportsViewModel(Activity activity) {
        super(R.drawable.ic_reports_24, activity.getString(R.string.report_activity_title));
        this.activity = activity;
    }

    @Override
    public void execute() {
        // The launch requests no result, unlike the settings option.
        activity.startActivity(new Intent(activity, ReportsActivity.class));
    }
}
