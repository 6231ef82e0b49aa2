/*
 * Bridges a Kotlin radio-list dialog to a DialogInterface.OnClickListener. The chosen index is
 * passed as which, together with a placeholder DialogInterface whose cancel and dismiss do
 * nothing.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;

public class RadioItemsDialog {

    /**
     * The returned null acts as the Kotlin Unit result the lambda type needs. listener must be
     * non-null, because it is called without a check.
     */
    private static Unit notifySelection(DialogInterface.OnClickListener listener, Integer selected) {
        listener.onClick(new DialogInterface() {
            @Override
            public void cancel() {

            }

            @Override
            public void dismiss() {

            }
        }, selected);
        return null;
    }

    public static void showRadioItems(Context context, String title, String message, String[] values, int selected, DialogInterface.OnClickListener listener) {

        // Any null entry in values makes toUnmodifiableList throw before the dialog appears.
        NewRadioItemsDialog.INSTANCE.showDefaultRadioDialog(context, title, message, ObjectArrays.toUnmodifiableList(values), selected, selectedItemIndex -> notifySelection(listener, selectedItemIndex));

    }

    public static void showRadioItemsSimple(Context context, String title, String[] values, int selected, DialogInterface.OnClickListener listener) {
        showRadioItems(context, title, null, values, selected, listener);
    }
}
