/*
 * Builds the broadcast PendingIntents that carry an appointment's start time and a reminder type,
 * and handles those broadcasts when the alarm fires. The three public getters each pass a request
 * code from AppUtils and a fixed type to createReminderIntent. When the broadcast arrives,
 * onReceive reads the two extras back and looks up the matching ReminderManager entry. It then
 * shows either the appointment notification through ReminderWorker or the SMS notification through
 * NewReminderWorker.
 */
package net.selvovex.appointmentsplanner.services.worker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.selvovex.appointmentsplanner.data.ReminderManager;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.utils.AppLog;
import net.selvovex.appointmentsplanner.utils.AppUtils;

public class ReminderReceiver extends BroadcastReceiver {

	/**
	 * Uses the fixed request code 10. Because of FLAG_CANCEL_CURRENT, each call cancels the
	 * PendingIntent returned by the previous call and hands out a new one.
	 */
	public static PendingIntent createConsumePendingIntent(Context context) {
		Intent alarmIntent = new Intent(context, ConsumePendingReceiver.class);
		return PendingIntent.getBroadcast(context, 10, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Extras do not count toward PendingIntent identity, so reminders built here differ only by
	 * requestCode. FLAG_CANCEL_CURRENT replaces a PendingIntent already registered under the same
	 * code.
	 */
	private static PendingIntent createReminderIntent(Context context, int requestCode, int type, long timestamp) {
		Intent alarmIntent = new Intent(context, ReminderReceiver.class);

		// The appointment-id key carries the start time; onReceive reads it back as a long and
		// uses it as the ReminderManager lookup key.
		alarmIntent.putExtra(ReminderWorker.APPOINTMENT_ID_EXTRA, timestamp);
		alarmIntent.putExtra(ReminderWorker.REMINDER_TYPE_EXTRA, type);

		alarmIntent.setAction(ACTION_ALARM);
		AppLog.log("getPendingIntent(): " + requestCode + ", type: " + type);
		return PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	// reminder types: 0 = notification, 1 = first SMS, 2 = second SMS
	public static PendingIntent getNotificationIntent(Context context, Appointment appointment) {
        return createReminderIntent(context, AppUtils.getNotificationRequestCode(appointment), 0, appointment.getStartTime());
    }
    
    public static PendingIntent getSms1Intent(Context context, Appointment appointment) {
        return createReminderIntent(context, AppUtils.getSms1RequestCode(appointment), 1, appointment.getStartTime());
    }

    public static PendingIntent getSms2Intent(Context context, Appointment appointment) {
        return createReminderIntent(context, AppUtils.getSms2RequestCode(appointment), 2, appointment.getStartTime());
    }	
	
	/**
	 * Set on every reminder intent; onReceive does not check the action.
	 */
	private static final String ACTION_ALARM = "net.selvovex.appointmentsplanner.intent.action.ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.log("onReceive ReminderReceiver: " + intent);
		// Both extras must be present, otherwise the broadcast is ignored.
		if (intent != null && intent.hasExtra(ReminderWorker.APPOINTMENT_ID_EXTRA) && intent.hasExtra(ReminderWorker.REMINDER_TYPE_EXTRA)) {
			long appointmentId = intent.getLongExtra(ReminderWorker.APPOINTMENT_ID_EXTRA, 0);
			int reminderType = intent.getIntExtra(ReminderWorker.REMINDER_TYPE_EXTRA, 0);

			// The entry's own type, not the extra, decides which reminder is shown.
			ReminderManager.ReminderEntry reminderEntry = ReminderManager.getInstance().getEntry(appointmentId, reminderType);
			// A missing entry or appointment means the reminder no longer exists, so nothing is
			// shown.
			if (reminderEntry == null || reminderEntry.appointment == null) {
				return;
			}
			if (reminderEntry.type == 0) {
				ReminderWorker.showNotification(context, reminderEntry.appointment);
			} else if (reminderEntry.type == 1 || reminderEntry.type == 2) {
				// Types 1 and 2 share one SMS notification path; any other type is ignored.
				NewReminderWorker.showSmsNotification(context, reminderEntry.appointment, true);
			}
		}
	}
	

}
