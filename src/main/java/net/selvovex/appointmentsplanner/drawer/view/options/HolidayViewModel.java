/*
 * Drawer option for the holidays screen: the constructor gives the base option an icon and a
 * localized title, and execute launches HolidaysActivity from the held activity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.holidays.view.HolidaysActivity;

public class HolidayViewModel extends NavigationDrawerOptionViewModel {

    private final AppCompatActivity activity;

    public HolidayViewModel(AppCompatActivity activity) {
        // There is no setVisibility call here, so the option keeps whatever visibility the base
        // class gives it.
        super(R.drawable.ic_move_to_folder_grey_24dp, activity.getString(R.string.appointment_action_holidays));
        this.activity = activity;
    }

    @Override
    public void execute() {
        activity.startActivity(new Intent(activity, HolidaysActivity.class));
    }
}
