/*
 * Builds the RemoteViews for one widget instance and hands them to the AppWidgetManager. The list
 * is filled by NextAppointmentsWidgetService, and an empty view shows when it has no rows. Three
 * PendingIntents wire the add button and the list rows to MainActivity, and the refresh button to
 * NextAppointmentsWidgetRefreshReceiver.
 */
@file:JvmName("NextAppointmentsWidgetKt")

package net.selvovex.appointmentsplanner.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import net.selvovex.appointmentsplanner.MainActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.RLogger

internal fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    RLogger.logVerbose("updateAppWidget")
    val views = RemoteViews(context.packageName, R.layout.next_appointtments_widget)

    val serviceIntent = Intent(context, NextAppointmentsWidgetService::class.java)

    // The empty view is shown in place of the list whenever the adapter behind the service reports
    // no items.
    views.setRemoteAdapter(R.id.widget_appointments_list_view, serviceIntent)
    views.setEmptyView(R.id.widget_appointments_list_view, R.id.widget_no_appointments)

    val actionIntent = Intent(context, MainActivity::class.java)
    actionIntent.action = "ACTION_CREATE_NEW_APPOINT"
    actionIntent.putExtra("ACTION_CREATE_NEW_APPOINT", "ACTION_CREATE_NEW_APPOINT")

    // Request codes 0, 2 and 1 keep the three PendingIntents apart. Without FLAG_NO_CREATE,
    // getActivity and getBroadcast never return null, so the non-null assertions hold.
    val pendingIntentAction = PendingIntent.getActivity(
        context, 0,
        actionIntent,
        PendingIntent.FLAG_IMMUTABLE
    )!!
    views.setOnClickPendingIntent(R.id.widget_add_new_appointment_btn, pendingIntentAction)

    //handle item click
    val clickIntent = Intent(context, MainActivity::class.java)

    val clickPendingIntent = PendingIntent.getActivity(
        context,
        2,
        clickIntent,
        PendingIntent.FLAG_IMMUTABLE
    )!!
    views.setPendingIntentTemplate(R.id.widget_appointments_list_view, clickPendingIntent)

    // handle refresh button click
    val refreshIntent = Intent(context, NextAppointmentsWidgetRefreshReceiver::class.java)
    // The receiver acts only on this action, so it must match the check in
    // NextAppointmentsWidgetRefreshReceiver.onReceive.
    refreshIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

    val refreshPendingIntent = PendingIntent.getBroadcast(
        context, 1,
        refreshIntent,
        PendingIntent.FLAG_IMMUTABLE
    )!!

    views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
