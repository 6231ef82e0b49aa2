/*
 * Drawer option that opens the about screen: the constructor passes an icon and a localized title
 * to the base option, and execute starts AboutActivity from the held activity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.selvovex.appointmentsplanner.AboutActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;

public class AboutViewModel extends NavigationDrawerOptionViewModel {

    private final Activity activity;

    public AboutViewModel(Activity activity) {
        super(R.drawable.ic_info_grey_24, activity.getString(R.string.main_settings_about_the_app));
        this.activity = activity;

        // Visibility is set explicitly when the option is built, not left to the base class.
        setVisibility(View.VISIBLE);
    }

    @Override
    public void execute() {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }
}
