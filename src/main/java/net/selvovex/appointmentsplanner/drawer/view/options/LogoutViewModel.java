/*
 * Drawer option that signs the user out through the shared RFirebaseAuth instance.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;

public class LogoutViewModel extends NavigationDrawerOptionViewModel {

    @Override
    public void execute() {
        RFirebaseAuth.Companion.getInstance().signOut();
    }

    protected LogoutViewModel() {
        // Passes no icon id and a null title; the constructor is protected, so only subclasses or
        // this package can create it.
        super(0, null);
    }
}
