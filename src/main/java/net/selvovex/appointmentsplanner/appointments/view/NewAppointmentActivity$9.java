/*
 * Dialog click listener that, only for the positive button, reaches the held activity's presenter
 * through getPresenter and calls onAttendeesClicked.
 */
package net.selvovex.appointmentsplanner.appointments.view;

import android.content.DialogInterface;

class NewAppointmentActivity$9 implements DialogInterface.OnClickListener {
	NewAppointmentActivity activity;

	NewAppointmentActivity$9(NewAppointmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		if (i == DialogInterface.BUTTON_POSITIVE)
			NewAppointmentActivity.getPresenter(activity).onAttendeesClicked();
	}
}
