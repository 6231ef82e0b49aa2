/*
 * Drawer option that shows the shopping dialog over the current activity instead of opening a new
 * screen.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.app.Activity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;

public class ShoppingViewModel extends NavigationDrawerOptionViewModel {

    private final Activity activity;

    public ShoppingViewModel(Activity activity) {
        super(R.drawable.ic_shopping_grey_24dp, activity.getString(R.string.shopping_title));
        this.activity = activity;
    }

    @Override
    public void execute() {
        // The "DrawerMenu" string is passed to ShoppingDialog.show as it stands.
        ShoppingDialog.show(activity, "DrawerMenu");
    }
}
