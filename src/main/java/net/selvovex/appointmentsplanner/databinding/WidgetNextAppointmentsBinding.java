package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the next-appointments widget; it holds no fields.
 */
public final class WidgetNextAppointmentsBinding implements ViewBinding {
}
