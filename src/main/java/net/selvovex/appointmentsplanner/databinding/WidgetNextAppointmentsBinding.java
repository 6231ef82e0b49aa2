/*
 * A ViewBinding declaring no view fields; its getRoot always returns null.
 */
package net.selvovex.appointmentsplanner.databinding;

import android.view.View;
import androidx.viewbinding.ViewBinding;

public final class WidgetNextAppointmentsBinding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
