package net.selvovex.appointmentsplanner.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding marker type; it declares no views and its getRoot returns no view.
 */
public final class TabRemindersBinding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
