/*
 * Sets up process-wide state when the app starts. It keeps static contexts, one of them wrapped
 * with the saved locale, and applies the saved theme. It then initializes billing, the database
 * helpers, the cloud service and the phone utilities, and next ads for non-premium users and a
 * notification. Exceptions in the billing, database and service block are reported and swallowed,
 * so start-up continues.
 */
package net.selvovex.appointmentsplanner;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.HistorySMSDBHelper;
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.datastore.TempAppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.TempPersonsDBHelper;
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase;
import net.selvovex.appointmentsplanner.theme.Theme;
import net.selvovex.appointmentsplanner.theme.ThemeManager;
import net.selvovex.appointmentsplanner.utils.AdsUtils;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.BillingUtils;
import net.selvovex.appointmentsplanner.utils.ContextUtils;
import net.selvovex.appointmentsplanner.utils.NotificationUtil;
import net.selvovex.appointmentsplanner.utils.PhoneUtils;
import net.selvovex.appointmentsplanner.utils.RLogger;

public class MainApplication extends MultiDexApplication {

    /**
     * The locale-wrapped context, rebuilt by initContextUtils; appContext below stays the plain
     * application context.
     */
    public static Context applicationContext;
    public static Activity currentActivity;
    public static Context appContext;

    private void applyTheme() {
        try {
            ApplicationPreferences prefs = ApplicationPreferences.getInstance();
            Theme theme = prefs.getTheme();
            // A missing theme falls back to SYSTEM, and that fallback is saved for later starts.
            if (theme == null) {
                theme = Theme.SYSTEM;
                prefs.setTheme(theme);
            }
            ThemeManager.Companion.getInstance().applyTheme(theme);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showToast(String message){
        // Does nothing until onCreate has set appContext.
        if (appContext == null) {
            return;
        }
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    public static void initContextUtils() {
        // Needs appContext to be set first; calling it again rebuilds the wrapper with the
        // currently stored locale.
        applicationContext = ContextUtils.Companion.wrapWithLocale(appContext, ApplicationPreferences.getInstance().getLocale());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // Set plainly first, then replaced on the next call by the locale-wrapped context.
        applicationContext = getApplicationContext();

        initContextUtils();
        applyTheme();

        try {
            // Billing is set up first, because isPremium is read below to decide whether ads
            // start.
            BillingUtils.setupHelper();
            // Init the databases
            AppointmentsDBHelper.init(this);
            TempAppointmentsDBHelper.init(this);
            PersonsDBHelper.initialize(this);
            TempPersonsDBHelper.init(this);
            HistorySMSDBHelper.initialize(this);
            LastAppointmentDBHelper.initialize(this);
            RemindersDBHelper.initInstance(this);

            // Init the firebase cloud service
            RCloudFirebase.Companion.getInstance();

            // Init the PhoneUtils settings
            PhoneUtils.INSTANCE.init(this);
        } catch (Throwable e) {
            RLogger.logOrReportException(e, "Big exception in MainApplication", true);
        }

        // Ads start only for non-premium users.
        if (!BillingUtils.isPremium()){
            AdsUtils.initAds(getApplicationContext());
        }

        NotificationUtil.showNotification(this);
    }
}
