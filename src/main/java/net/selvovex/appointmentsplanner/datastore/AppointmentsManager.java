/*
 * Holds only a callback interface whose single method receives a group string.
 */
package net.selvovex.appointmentsplanner.datastore;

public class AppointmentsManager {

	public interface OnCompletation {

		void onComplete(String group);
	}
}
