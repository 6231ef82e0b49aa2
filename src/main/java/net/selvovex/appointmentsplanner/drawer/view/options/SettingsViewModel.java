/*
 * Drawer option that opens the settings screen; it is tied to MainActivity rather than to any
 * Activity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.content.Intent;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.SettingsMainActivity;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;

public class SettingsViewModel extends NavigationDrawerOptionViewModel {

    private final MainActivity activity;

    public SettingsViewModel(MainActivity activity) {
        super(R.drawable.ic_settings_grey_24, activity.getString(R.string.main_menu_settings));
        this.activity = activity;
    }

    @Override
    public void execute() {
        // Started for a result under request code 123, so the outcome comes back to the held
        // MainActivity's onActivityResult.
        activity.startActivityForResult(new Intent(activity, SettingsMainActivity.class), 123);
    }
}
