package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for one widget list row; it holds no fields.
 */
public final class WidgetAppointmentListItemBinding implements ViewBinding {
}
