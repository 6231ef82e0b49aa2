/*
 * Runs as a started service that sends one reminder message per start request, by WhatsApp or SMS
 * depending on a preference, while holding a partial wake lock taken in onCreate. onStartCommand
 * reads the start time, phone number, text and reminder index from intent extras. It then checks
 * that a reminder still exists, sends the message and marks that reminder shown. Each exit path
 * releases the wake lock, and failures are logged and reported with a toast instead of being
 * rethrown.
 */
package net.selvovex.appointmentsplanner.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.RemindersDBHelper;
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class SendSMSService extends Service {

    /**
     * Keeps the CPU awake while a message is sent. It stays null if acquisition failed, which
     * every release path checks.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Acquired with no timeout, so it is held until one of the release calls runs.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SendSMS wakelock");
            wakeLock.acquire();
        }
        catch (Throwable t)
        {
            RLogger.logExceptionWithMessage(t, "onReceive SendSMSService, getting wake lock");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(wakeLock != null)
                wakeLock.release();
        }
        catch (Throwable t)
        {
            RLogger.logExceptionWithMessage(t, "onReceive SendSMSService, releasing wake lock");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void releaseWakeLock() {
        try {
            if(wakeLock != null)
                wakeLock.release();
        }
        catch (Throwable t)
        {
            RLogger.logExceptionWithMessage(t, "onReceive SendSMSService, releasing wake lock");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            RLogger.logVerbose("onStartCommand SendSMSService class " + intent);

            // A null intent carries no reminder data, so the lock is released and nothing is sent.
            if (intent == null) {
                releaseWakeLock();
                return super.onStartCommand(intent, flags, startId);
            }

            //checking reminder
            Appointment appointment = new Appointment();
            // Only the start time is set, because it is the key that the reminder lookups and
            // markReminderShown use. A missing TIMESTAMP extra gives 0.
            appointment.setStartTime(intent.getLongExtra("TIMESTAMP", 0));
            // Reminder types 1 and 2 are checked. If neither exists for that start time, the
            // request ends without sending.
            boolean hasReminder = RemindersDBHelper.getInstance().hasReminderOfType(appointment, 1) || RemindersDBHelper.getInstance().hasReminderOfType(appointment, 2);
            if(!hasReminder) {
                RLogger.logVerbose("canceling because reminder does not exist anymore. onStartCommand SendSMSService");
                releaseWakeLock();
                return super.onStartCommand(intent, flags, startId);
            }

            String number = intent.getStringExtra("PHONE_NUMBER");
            String textMessage = intent.getStringExtra("TEXT_MESSAGE");

            RLogger.logVerbose("number: " + number + " message: " + textMessage);

            // A blank number or blank text ends the request without sending.
            if(Utils.isBlank(number) || Utils.isBlank(textMessage)) {
                releaseWakeLock();
                return super.onStartCommand(intent, flags, startId);
            }

            if(ApplicationPreferences.getInstance().isWhatsAppReminder()) {
                Utils.sendWhatsAppMessage(this, number, textMessage);
                AnalyticsManager.INSTANCE.logWhatsAppSentFromReminders();
            }
            else
                Utils.sendSms(this, number, textMessage);

            // SMS_NUMBER defaults to 1. A value of 1 marks type 1 shown, and any other value, for
            // example 3, marks type 2.
            int smsNumber = intent.getIntExtra("SMS_NUMBER", 1);
            if(smsNumber == 1)
                RemindersDBHelper.getInstance().markReminderShown(appointment.getStartTime(), 1);
            else
                RemindersDBHelper.getInstance().markReminderShown(appointment.getStartTime(), 2);
        }
        catch (Throwable t)
        {
            // Any failure while checking, sending or marking lands here, so the wake lock release
            // below still runs.
            RLogger.logExceptionWithMessage(t, "onStartCommand SendSMSService, sending reminder");
            Toast.makeText(this, "Something went wrong while sending the SMS Reminder", Toast.LENGTH_LONG).show();
        }

        try {
            if(wakeLock != null)
                wakeLock.release();
        }
        catch (Throwable t)
        {
            RLogger.logExceptionWithMessage(t, "onReceive SendSMSService, releasing wake lock");
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
