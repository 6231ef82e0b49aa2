/*
 * Builds indeterminate ProgressDialogs in a custom style whose spinner is tinted with the theme
 * accent colour. None of these methods calls show(), so the caller must show the returned dialog.
 * Touches outside never cancel it; the back key cancels only when isCancellable is true.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

public class RProgressDialog {

    /**
     * Cancelable by back, with no cancel listener.
     */
    public static ProgressDialog show(Context context, String message) {
        return showWithCancelable(context, message, true);
    }

    public static ProgressDialog showWithCancelable(Context context, String message, boolean isCancellable) {
        return create(context, message, isCancellable, null);
    }

    public static ProgressDialog create(Context context, String message, boolean isCancellable, final DialogInterface.OnCancelListener listener) {
        final ProgressDialog dialog = new ProgressDialog(context, R.style.ProgressDialogPurple);
        // The progress bar exists only once the dialog is shown, so the tint is applied in onShow.
        // The listener then removes itself so the tint runs only on the first show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ProgressBar pb = dialog.findViewById(android.R.id.progress);
                if (pb != null) {
                    pb.getIndeterminateDrawable().setColorFilter(Utils.getThemeColor(context, R.color.accentColor), PorterDuff.Mode.SRC_IN);
                }
                dialog.setOnShowListener(null);
            }
        });

        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // A null listener means a cancel just closes the dialog.
        dialog.setCancelable(isCancellable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);

        return dialog;
    }
}
