/*
 * Sets up the About screen: the layout and toolbar, the installed version name in the subtitle,
 * and the contact button that hands the activity to Utils.contactDeveloper.
 */
package net.selvovex.appointmentsplanner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * The drawer's About entry: the app name, the installed version and a way to contact the developer.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Set here in onCreate so that the base's onPostCreate finds this toolbar and adds the
        // back arrow to it.
        setSupportActionBar(toolbar);
        setTitle(R.string.main_settings_about_the_app);

        TextView versionView = findViewById(R.id.subTitleText);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the subtitle keeps what the layout gives it, and the screen still opens.
            RLogger.logExceptionWithMessage(e, "Version not found in AboutActivity");
        }
        findViewById(R.id.contact_developer_button).setOnClickListener(v -> Utils.contactDeveloper(this));
    }
}
