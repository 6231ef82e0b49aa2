/*
 * Drawer option that opens the share-work group screen: the base option gets the share icon and a
 * localized title, and execute starts ShareWorkGroupActivity.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.ShareWorkGroupActivity;

public class ShareWorkModel extends NavigationDrawerOptionViewModel {

    private final AppCompatActivity activity;

    public ShareWorkModel(AppCompatActivity activity) {
        // There is no setVisibility call here, so the base class's default visibility applies.
        super(R.drawable.ic_share_24, activity.getString(R.string.share_work));
        this.activity = activity;
    }

    @Override
    public void execute() {
        activity.startActivity(new Intent(activity, ShareWorkGroupActivity.class));
    }
}
