package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the widget loading view; it holds no fields.
 */
public final class WidgetLoadingViewBinding implements ViewBinding {
}
