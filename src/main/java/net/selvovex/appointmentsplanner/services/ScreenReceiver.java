/*
 * Logs a verbose "onReceive" entry under the "Android" tag for each broadcast it receives,
 * whatever the action.
 */
package net.selvovex.appointmentsplanner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.selvovex.appointmentsplanner.utils.RLogger;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        RLogger.logVerboseWithTag("Android", "onReceive");

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        }

    }
}
