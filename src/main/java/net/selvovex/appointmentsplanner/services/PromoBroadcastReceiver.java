/*
 * Ignores the received intent and its action: every broadcast it receives only calls
 * BillingUtils.startBillingSetup.
 */
package net.selvovex.appointmentsplanner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.selvovex.appointmentsplanner.utils.BillingUtils;

public class PromoBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        BillingUtils.startBillingSetup();
    }
}
