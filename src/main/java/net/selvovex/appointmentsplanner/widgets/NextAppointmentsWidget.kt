/*
 * Home-screen widget provider for the next-appointments list. On each update it tells every
 * instance of this widget that its list data changed, then rebuilds the views of each requested
 * instance through updateAppWidget.
 */
package net.selvovex.appointmentsplanner.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context

import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.RLogger

class NextAppointmentsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        RLogger.logVerbose("onUpdate")

        // Looks up the ids of all instances of this provider, not just the ones passed in, so
        // every placed widget reloads its list from the remote adapter.
        AppWidgetManager.getInstance(context.applicationContext).apply {
            val widgetIds = getAppWidgetIds(
                ComponentName(context.applicationContext.packageName, NextAppointmentsWidget::class.java.name)
            )
            notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_appointments_list_view)
        }

        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

    }

    override fun onEnabled(context: Context) {

    }

    override fun onDisabled(context: Context) {

    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {

    }
}
