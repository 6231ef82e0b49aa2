/*
 * Drawer option that opens WorkScheduleActivity: the constructor supplies the work-schedule icon
 * and a localized title and then marks the option visible, and execute launches the screen.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleActivity;

public class WorkScheduleViewModel extends NavigationDrawerOptionViewModel {

    private final AppCompatActivity activity;

    public WorkScheduleViewModel(AppCompatActivity activity) {
        super(R.drawable.ic_work_schedule_grey_24, activity.getString(R.string.work_schedule_title));
        this.activity = activity;
        setVisibility(View.VISIBLE);
    }

    @Override
    public void execute() {
        // Started with the held AppCompatActivity as the context, and no result is requested.
        activity.startActivity(new Intent(activity, WorkScheduleActivity.class));
    }
}
