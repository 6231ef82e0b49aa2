/*
 * Drawer option that starts Google sign-in: the title comes from resources, and execute delegates
 * to the shared RFirebaseAuth instance.
 */
package net.selvovex.appointmentsplanner.drawer.view.options;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.drawer.view.NavigationDrawerOptionViewModel;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;

public class LoginViewModel extends NavigationDrawerOptionViewModel {

    private final AppCompatActivity activity;

    public LoginViewModel(AppCompatActivity activity) {
        super(R.drawable.ic_account_circle_grey_24dp, activity.getString(R.string.login_google));
        this.activity = activity;
        setVisibility(View.VISIBLE);
    }

    @Override
    public void execute() {
        // The held activity is passed to the sign-in call, and this option keeps no sign-in state
        // of its own.
        RFirebaseAuth.Companion.getInstance().signInWithGoogle(activity);
    }
}
