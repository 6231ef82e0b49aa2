/*
 * Handles clicks on the widget's refresh button: for an ACTION_APPWIDGET_UPDATE broadcast it
 * refreshes the next-appointments widget and records the refresh time.
 */
package net.selvovex.appointmentsplanner.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils

class NextAppointmentsWidgetRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.v("Android", "NextAppointmentsRefreshReceiver onReceive " + "BootReceiver: " + intent.action)
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            Utils.updateNextAppointmentsWidget(context)
            // The time is stored in milliseconds since the epoch under LAST_WIDGET_REFRESH_TMS,
            // after the refresh call returns; any other action leaves it untouched.
            ApplicationPreferences.getInstance().putLong("LAST_WIDGET_REFRESH_TMS", System.currentTimeMillis())
        }
    }
}
