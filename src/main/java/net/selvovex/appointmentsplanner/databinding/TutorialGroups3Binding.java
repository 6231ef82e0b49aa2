package net.selvovex.appointmentsplanner.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for the third groups tutorial page; it holds no fields.
 */
public final class TutorialGroups3Binding implements ViewBinding {
}
