/*
 * Presenter for the navigation drawer. It sits between the view, the preferences-backed model and
 * Firebase auth state. It registers itself for sign-in and sign-out events on construction, so
 * onDestroy must run to unregister it. Group refreshes push the stored list to the view, reselect
 * the stored group in the spinner and then signal that appointments changed. Sign-in and sign-out
 * both rebuild the option list so the login row appears or disappears.
 */
package net.selvovex.appointmentsplanner.drawer.presenter;

import android.app.Activity;
import android.util.Log;

import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.drawer.interfaces.ClickableOption;
import net.selvovex.appointmentsplanner.drawer.interfaces.NavigationDrawerMVP;
import net.selvovex.appointmentsplanner.drawer.model.NavigationDrawerModel;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;

public class NavigationDrawerPresenter implements NavigationDrawerMVP.PresenterOps,
        RFirebaseAuth.FirebaseConnectionStatusChanged {

    private static final String TAG = NavigationDrawerPresenter.class.getSimpleName();
    private final NavigationDrawerMVP.ModelOps model;
    private final NavigationDrawerMVP.RequiredViewOps view;

    public NavigationDrawerPresenter(Activity activity,
                                     NavigationDrawerMVP.RequiredViewOps view) {
        this.view = view;
        this.model = new NavigationDrawerModel(activity, this);

        // Keeps this presenter reachable from the auth singleton until onDestroy removes it.
        RFirebaseAuth.Companion.getInstance().addConnectionStatusListener(this);
    }

    private void fetchGroups() {
        RLogger.logVerbose("fetchGroups");
        updateGroupList();
    }

    @Override
    public void showTutorialIfNeeded() {
        // Shows the tutorial only when the preferences call returns true.
        if(ApplicationPreferences.getInstance().consumeShareWorkTooltip()){
            view.showPriceTutorial();
        }
    }


    @Override
    public void onGroupSelected(MyGroupItem group) {
        // The model persists the group and restarts the cloud listeners.
        model.saveSelectedGroup(group);
    }

    @Override
    public void refreshGroups() {
        updateGroupList();
    }

    @Override
    public void onUserSignedIn() {
        view.populateOptions();
        // After sign-in the options are rebuilt first, then the groups are reloaded, since the
        // available groups may have changed.
        fetchGroups();
    }

    @Override
    public void onUserSignedOut() {
        view.populateOptions();
    }

    @Override
    public void onOptionClicked(ClickableOption option) {
        Log.d(TAG, "onOptionClick: ");
        view.onOptionSelected(option);
    }

    @Override
    public void updateGroupList(){
        // Groups go to the view first, because findGroupPosition searches the adapter's current
        // list. Calling it before showGroups would return a position from the stale list.
        view.showGroups(model.getGroups());

        view.selectSpinnerItem(view.findGroupPosition(model.getSelectedGroup()));

        // Runs on every refresh, even when the selection is unchanged, so appointment observers
        // reload.
        AppointmentsDBHelper.getInstance().notifyAppointmentsModified();
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in the constructor.
        RFirebaseAuth.Companion.getInstance().removeConnectionStatusListener(this);
    }

}
