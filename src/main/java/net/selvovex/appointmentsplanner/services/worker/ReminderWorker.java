/*
 * WorkManager worker that loads an appointment by the id in its input Data and performs one
 * reminder: a notification (type 0), the first SMS (type 1) or the second SMS (type 2). The static
 * action methods are also called directly, as ReminderReceiver does with showNotification. Each
 * action first asks ReminderManager whether that reminder is still active and returns early if
 * not. Afterwards the SMS paths mark the reminder updated, and the notification path removes it.
 */
package net.selvovex.appointmentsplanner.services.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.data.AppointmentRepository;
import net.selvovex.appointmentsplanner.data.ReminderManager;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.services.ShowNotificationService;
import net.selvovex.appointmentsplanner.utils.AppLog;
import net.selvovex.appointmentsplanner.utils.AppUtils;

public class ReminderWorker extends Worker {
	
	/**
	 * Key strings shared by ReminderReceiver's intent extras and this worker's input Data; both
	 * sides must use the same values.
	 */
	public static String REMINDER_TYPE_EXTRA = "remindertype";
	public static String APPOINTMENT_ID_EXTRA = "appointmentid";	

	public ReminderWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * On API 26 and later this creates a channel whose id and name are both "Appointments
	 * Planner". showNotification builds with that same id, so the two strings must stay equal. On
	 * older releases nothing is created and the builder's channel id is ignored.
	 */
	private static void createNotificationChannel3(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Appointments Planner";
			String description = "Appointments Planner";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(name.toString(), name, importance);
			channel.setDescription(description);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	// reminder types: 0 = notification, 1 = first SMS, 2 = second SMS
	public static void sendSms1(Context context, Appointment appointment) {
		AppLog.log("sendSms1 Appointment: " + appointment);
        // Stops here if the first-SMS reminder is no longer active for this appointment.
        if(!ReminderManager.getInstance().isReminderActive(appointment, 1)){
            AppLog.log("canceling sms1 because reminder does not exist anymore");
            return;
        }
        String number = appointment.getNumber();
		String text = appointment.getSMSText();
		// Returning here skips markUpdated, so the reminder is left as it was.
		if(AppUtils.isEmpty(number) || AppUtils.isEmpty(text)){
			AppLog.log("number or message is empty");
			return;
		}
		// The reminder is marked before sending, and a failure while marking is only logged, so
		// the SMS is still sent.
		try {
			int resultCode = ReminderManager.getInstance().markUpdated(appointment.getStartTime(), 1);
			AppLog.log("doWork reminderUpdated: " + resultCode);
		}
		catch(Throwable t){
			AppLog.log("doWork throwable: " + t);
		}
		AppUtils.sendSms(context, number, text);
	}

	public static void sendSms2(Context context, Appointment appointment) {
		AppLog.log("sendSms1 Appointment: " + appointment);
        if(!ReminderManager.getInstance().isReminderActive(appointment, 2)){
            AppLog.log("canceling sms2 because reminder does not exist anymore");
            return;
        }
		String number = appointment.getNumber();
		String text = appointment.getSMSText2();
		if(AppUtils.isEmpty(number) || AppUtils.isEmpty(text)){
			AppLog.log("number or message is empty");
			return;
		}
		// In this path sending comes first and markUpdated is not guarded, so an exception from
		// sendSms leaves the reminder unmarked.
		AppUtils.sendSms(context, number, text);
		ReminderManager.getInstance().markUpdated(appointment.getStartTime(), 2);
	}

	public static void showNotification(Context context, Appointment appointment) {
		AppLog.log("showNotification Appointment: " + appointment);
        if(!ReminderManager.getInstance().isReminderActive(appointment, 0)){
            AppLog.log("canceling notification" +
                    "" +
                    ""+
                    "" +
                    "because reminder does not exist anymore");
            return;
        }
		// Opens MainActivity from a non-activity context, which requires FLAG_ACTIVITY_NEW_TASK.
		Intent targetIntent = new Intent(context, MainActivity.class);
		targetIntent.setAction("ACTION_RUN_APPOINTMENTS");
		targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		//Call
		Intent callIntent = new Intent(context, ShowNotificationService.class);
		// ShowNotificationService receives the phone number and the start time, which also
		// identifies the notification to act on.
		callIntent.setAction("ACTION_CALL");
		callIntent.putExtra("PHONE_NUMBER", appointment.getNumber());
        callIntent.putExtra("TIMESTAMP", appointment.getStartTime());

        //sendMessage
		Intent messageIntent = new Intent(context, ShowNotificationService.class);
		messageIntent.setAction("ACTION_MESSAGE");
		messageIntent.putExtra("PHONE_NUMBER", appointment.getNumber());
        messageIntent.putExtra("TIMESTAMP", appointment.getStartTime());

		//Dismiss
		Intent dismissIntent = new Intent(context, ShowNotificationService.class);
		dismissIntent.setAction("ACTION_DISMISS");
		// Dismiss needs only the start time, which is the notification id passed to notify below.
		dismissIntent.putExtra("TIMESTAMP", appointment.getStartTime());


		// The channel must exist before notify on API 26 and later.
		createNotificationChannel3(context);

		String description = appointment.getDescription();
		// Falls back to a string resource when the appointment has no description.
		if (AppUtils.isEmpty(description)) {
			description = context.getString(R.string.notification_description);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Bitmap pLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		// setOngoing(true) keeps the user from swiping the notification away, so the Dismiss
		// action is the way to clear it. setDefaults(-1) is DEFAULT_ALL. All three actions share
		// the request code (int) startTime, which keeps only the low 32 bits of the millisecond
		// value, but their distinct actions keep them separate PendingIntents.
		Notification notification = new NotificationCompat.Builder(context, "Appointments Planner")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setContentTitle(String.format(context.getString(R.string.notification_format), AppUtils.formatTime(appointment.getStartTime()), appointment.getTitle()))
				.setContentText(description)
				.setDefaults(-1)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(String.format(context.getString(R.string.notification_ticker_format), AppUtils.formatTime(appointment.getStartTime()), appointment.getTitle()))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setWhen(System.currentTimeMillis())
				.setLargeIcon(pLargeIcon)
				.addAction(0, "Call", PendingIntent.getService(context, (int) appointment.getStartTime(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(0, "Message", PendingIntent.getService(context, (int) appointment.getStartTime(), messageIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(0, "Dismiss", PendingIntent.getService(context, (int) appointment.getStartTime(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

		// the appointment start time serves as the notification id
		notificationManager.notify((int) appointment.getStartTime(), notification);
		
		// Unlike the SMS paths, which call markUpdated, the notification reminder is removed from
		// ReminderManager once it has been posted.
		ReminderManager.getInstance().removeReminder(appointment.getStartTime(), 0);
	}


	@Override
	public Result doWork() {
		AppLog.log("Android: doWork: " + getInputData());
		Data data = getInputData();
		// Every path returns SUCCESS, so WorkManager never retries this work, even when nothing
		// was done.
		if(data == null){
			return Result.SUCCESS;
		}
		// A missing id reads as 0L. A null result, such as for a deleted appointment, ends the
		// work without action.
		Appointment appointment = AppointmentRepository.getInstance().getAppointment(getInputData().getLong(APPOINTMENT_ID_EXTRA, 0L));
		if(appointment == null){
			return Result.SUCCESS;
		}
		// A missing type defaults to -1, which matches no branch.
		int type = data.getInt(REMINDER_TYPE_EXTRA, -1);
		if(type == 0){
			showNotification(getApplicationContext(), appointment);
		}
		else if(type == 1){
			sendSms1(getApplicationContext(), appointment);
		}
		else if(type == 2){
			sendSms2(getApplicationContext(), appointment);
		}
		return Result.SUCCESS;
	}
}
