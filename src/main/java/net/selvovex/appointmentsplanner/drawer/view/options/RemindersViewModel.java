/*
 * Drawer option that opens RemindersActivity, passing the notifications icon and a localized title
 * to the base option.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.reminders.RemindersActivity;

public class RemindersViewModel extends NavigationDrawerOptionViewModel {

    private final Activity activity;

    public RemindersViewModel(Activity activity) {
        super(R.drawable.ic_notifications_grey_24, activity.getString(R.string.reminder_title));
        this.activity = activity;
        // Visibility is set explicitly when the option is built rather than left to the base
        // class.
        setVisibility(View.VISIBLE);
    }

    @Override
    public void execute() {
        // A plain start that requests no result.
        activity.startActivity(new Intent(activity, RemindersActivity.class));
    }
}
