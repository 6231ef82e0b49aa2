package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for a reminders list item; no members are declared here.
 */
public final class TabRemindersItemBinding implements ViewBinding {
}
