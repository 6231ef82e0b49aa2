/*
 * Opens the SMS-style composer in share mode and, when confirmed, shares the composed message
 * through Utils.shareText and stores the edited template as the new share text.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class ShareTextDialog {


    public static void share(final Context context, final Appointment appointment) {
        // Shares only the appointment being edited, with no selected appointment.
        shareWithAppointments(context, null, appointment);
    }

    public static void shareWithAppointments(final Context context, Appointment selectedAppointment,final Appointment currentlyEditedAppointment) {


        // context must be an AppCompatActivity, or the cast throws ClassCastException. The stored
        // share text is used as the starting template.
        CreateTextSendSMSDialog.showSms((AppCompatActivity) context, selectedAppointment, currentlyEditedAppointment, ApplicationPreferences.getInstance().getShareText(), context.getString(R.string.share), context.getString(R.string.share), context.getString(R.string.cancel), true, new CreateTextSendSMSDialog.CreateTextInterface() {
            @Override
            public void onConfirm(String pureText, String messageToSend) {
                // The full message is shared, while pureText, the template before composing, is
                // saved so the next share starts from it.
                Utils.shareText(context, messageToSend);
                ApplicationPreferences.getInstance().setShareText(pureText);
            }
        });

    }

}
