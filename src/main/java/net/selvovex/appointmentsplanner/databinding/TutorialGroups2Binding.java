package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the second groups tutorial page; it holds no fields.
 */
public final class TutorialGroups2Binding implements ViewBinding {
}
