package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the first groups tutorial page; it holds no fields.
 */
public final class TutorialGroups1Binding implements ViewBinding {
}
