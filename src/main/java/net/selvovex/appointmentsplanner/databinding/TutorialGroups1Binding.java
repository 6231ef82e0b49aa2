/*
 * A ViewBinding with no view fields, whose getRoot returns null.
 */
package net.selvovex.appointmentsplanner.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

public final class TutorialGroups1Binding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
