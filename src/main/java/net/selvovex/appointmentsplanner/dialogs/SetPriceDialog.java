/*
 * A DialogFragment that edits a price and a text and reports both through SetPriceCallback when OK
 * is pressed. show() puts the inputs straight into fields rather than arguments, and
 * onCreateDialog reads them to fill the layout. Cancel closes the dialog without a callback.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.DialogSizingExtensionsKt;

public class SetPriceDialog extends DialogFragment {

    /**
     * These fields are set only by show() and are not saved, so a fragment recreated by the system
     * starts with a price of 0, null text and no callback.
     */
    private double price;
    private String initialText;

    private AlertDialog dialog;
    private View view;
    private SetPriceCallback callback;

    public interface SetPriceCallback {
        void onPriceSet(double price, String text);
    }

    /**
     * Despite its name, this places the cursor after the last character and selects nothing. Empty
     * text is left alone.
     */
    private static void selectAllText(EditText editText) {
        if (editText.getText() != null) {
            if (editText.getText().length() > 0) {
                editText.setSelection(editText.getText().length());
            }
        }
    }

    public static void show(FragmentManager fragmentManager, double price, String initialText, SetPriceCallback callback) {
        SetPriceDialog dialog = new SetPriceDialog();
        dialog.price = price;
        dialog.initialText = initialText;
        dialog.callback = callback;
        dialog.show(fragmentManager, "SetPriceDialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Width limits need the dialog window, which exists by onStart.
        DialogSizingExtensionsKt.setDialogMaxWidth(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_price, null);

        EditText priceText = view.findViewById(R.id.price);
        // Uses Java's default double formatting, so a price of 5 appears as "5.0".
        priceText.setText("" + price);

        EditText textText = view.findViewById(R.id.text);
        textText.setText(initialText);

        // Posted so that it runs after the field has been laid out and the text applied.
        priceText.post(() -> selectAllText(priceText));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that fails to parse, such as an empty field or "abc", yields 0 and
                        // is still reported to the callback.
                        double price = 0;
                        try {
                            price = Double.parseDouble(priceText.getText().toString());
                        } catch (Throwable error) {

                        }
                        if (callback != null) {
                            callback.onPriceSet(price, textText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return dialog = alertDialogBuilder.create();
    }
}
