package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the widget preview; it holds no fields.
 */
public final class WidgetNextAppointmentsPreviewBinding implements ViewBinding {
}
