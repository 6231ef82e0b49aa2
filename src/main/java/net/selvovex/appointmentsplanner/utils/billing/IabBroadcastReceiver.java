package net.selvovex.appointmentsplanner.utils.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for in-app billing that forwards every received broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void onBroadcastReceived();
    }

    private IabBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while no listener is set are dropped, not queued or replayed
        // later.
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
