/*
 * Drawer model that keeps no group state of its own. Reads of the group list and the current group
 * go straight to the ApplicationPreferences singleton. Saving a selection hands the group to
 * preferences together with RCloudFirebase's restartAllListeners as the callback to run.
 */
package net.selvovex.appointmentsplanner.drawer.model;

import android.app.Activity;

import java.util.List;

import net.selvovex.appointmentsplanner.drawer.interfaces.NavigationDrawerMVP;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;

public class NavigationDrawerModel implements NavigationDrawerMVP.ModelOps {
    private Activity activity;
    private NavigationDrawerMVP.PresenterOps presenter;


    public NavigationDrawerModel(Activity activity, NavigationDrawerMVP.PresenterOps presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    public MyGroupItem getSelectedGroup() {
        // Can be null; the view's findGroupPosition then looks up the default group instead.
        return ApplicationPreferences.getInstance().getCurrentGroup();
    }

    @Override
    public List getGroups() {
        // The view treats a result with fewer than two entries as having no groups to choose from.
        return ApplicationPreferences.getInstance().getGroups();
    }

    @Override
    public void saveSelectedGroup(MyGroupItem group) {
        // Persists the chosen group, then listens to it, so its appointments load and its changes arrive.
        ApplicationPreferences.getInstance().selectGroup(group, RCloudFirebase.Companion.getInstance()::restartAllListeners);
    }
}
