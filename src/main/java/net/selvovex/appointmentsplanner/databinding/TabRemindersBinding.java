package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding marker type; it declares no views and no getRoot of its own here.
 */
public final class TabRemindersBinding implements ViewBinding {
}
