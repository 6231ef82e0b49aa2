/*
 * Drawer option for the account screen: the base option gets the account-circle icon and the
 * localized bar title, and execute starts MyAccountActivity from the held activity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.myaccount.view.MyAccountActivity;

public class MyAccountViewModel extends NavigationDrawerOptionViewModel {

    private final AppCompatActivity activity;

    public MyAccountViewModel(AppCompatActivity activity) {
        // Uses the same icon as the login option, and has no setVisibility call, so the base
        // default applies.
        super(R.drawable.ic_account_circle_grey_24dp, activity.getString(R.string.my_account_main_bar_title));
        this.activity = activity;
    }

    @Override
    public void execute() {
        activity.startActivity(new Intent(activity, MyAccountActivity.class));
    }
}
