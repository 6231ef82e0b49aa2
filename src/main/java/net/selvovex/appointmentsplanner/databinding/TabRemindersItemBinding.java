package net.selvovex.appointmentsplanner.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/**
 * Empty ViewBinding type for a reminders list item; its getRoot returns no view.
 */
public final class TabRemindersItemBinding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
