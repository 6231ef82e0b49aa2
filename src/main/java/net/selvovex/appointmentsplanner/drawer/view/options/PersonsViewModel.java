/*
 * Drawer option that opens PersonsActivity: the constructor supplies an icon and a localized
 * title, and execute launches the screen from the held activity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.app.Activity;
import android.content.Intent;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.persons.PersonsActivity;

public class PersonsViewModel extends NavigationDrawerOptionViewModel {

    private final Activity activity;


    public PersonsViewModel(Activity activity) {
        // A plain Activity is enough here, because only getString and startActivity are used.
        super(R.drawable.ic_persons_grey_24, activity.getString(R.string.persons_title));
        this.activity = activity;
    }

    @Override
    public void execute() {
        activity.startActivity(new Intent(activity, PersonsActivity.class));
    }
}
