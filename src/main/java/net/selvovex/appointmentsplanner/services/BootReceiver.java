/*
 * Handles the boot-completed broadcast by making sure the database helper exists, clearing the
 * "last_powered_on" preference, showing a notification and asking the reminders manager to
 * reschedule. Any other action is only logged.
 */
package net.selvovex.appointmentsplanner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper;
import net.selvovex.appointmentsplanner.datastore.RemindersManager;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.NotificationUtil;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v("Android", "handleWork BootReceiver: " + intent.getAction() + " " + Intent.ACTION_BOOT_COMPLETED);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // In a fresh process after boot the helper singleton may not exist yet, so it is
            // created before the steps below run.
            if(AppointmentsDBHelper.getInstance() == null)
                AppointmentsDBHelper.init(context);

            ApplicationPreferences.getInstance().putString("last_powered_on", null);
            NotificationUtil.showNotification(context);
            RemindersManager.INSTANCE.rescheduleAllIfNeeded();

        }

    }
}
