/*
 * Shows a dialog with one or two text fields and reports the outcome through InputTextCallBack.
 * The soft keyboard follows focus: field clicks and focus gains show it, focus loss hides it, and
 * the window asks for it to be visible once shown. The OK button is rewired after show, so
 * confirming does not close the dialog; the callback gets the AlertDialog and decides when to
 * dismiss it. Cancel and back both end in onCancel.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

public class InputTextDialog {

    /**
     * These package-private wrappers expose the private keyboard helpers to other classes in this
     * package.
     */
    static void hideKeyboard(Context context, final View view) {
        hideSoftInput(context, view);
    }

    static void showKeyboard(Context context, final View view) {
        showSoftInput(context, view);
    }

    /**
     * Uses the view's window token to close the keyboard. A missing service or a null view makes
     * the call a no-op.
     */
    private static void hideSoftInput(Context context, final View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * onInputConfirmed may be called many times for one dialog, because OK does not close it.
     * onCancel comes from either the Cancel button or a back/outside cancel.
     */
    public interface InputTextCallBack {
        void onInputConfirmed(String term, String secondTerm, AlertDialog dialog);

        void onCancel();
    }

    /**
     * Starts with both fields empty. The second field is shown only if secondHint is not blank.
     */
    public static void showInputDialog(Context context, String title, String hint, int inputType, String secondHint, int secondInputType, final InputTextCallBack callback) {
        showInputDialogFull(context, title, hint, inputType, null, secondHint, secondInputType, null, callback);
    }

    public static void showInputDialogFull(final Context context, String title, String hint, int inputType, String currentValue, String secondHint, int secondInputType, String secondCurrentValue, final InputTextCallBack callback) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // A cancelable dialog lets back and outside touches reach the OnCancelListener below.
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_input_text_simple, null);

        // A tap on a field that already has focus does not change focus, so this click listener is
        // what reopens the keyboard after it was closed.
        View.OnClickListener setListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputTextDialog.showKeyboard(context, v);
            }
        };

        View.OnFocusChangeListener setFocusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    InputTextDialog.showKeyboard(context, v);
                } else {
                    InputTextDialog.hideKeyboard(context, v);
                }

            }
        };


        final EditText editText = dialogView.findViewById(R.id.inputName);
        editText.setInputType(inputType);
        editText.setOnClickListener(setListener);
        editText.setOnFocusChangeListener(setFocusChangeListener);
        editText.setHint(hint);

        // Pre-filled text is set only when given, so a null value leaves the field empty with its
        // hint.
        if (currentValue != null) {
            editText.setText(currentValue);
        }

        // Gives the first field focus before show, which triggers the focus listener and the
        // keyboard request.
        editText.requestFocus();

        final EditText secondEditText = dialogView.findViewById(R.id.inputName2);
        secondEditText.setInputType(secondInputType);
        secondEditText.setOnClickListener(setListener);
        secondEditText.setOnFocusChangeListener(setFocusChangeListener);
        secondEditText.setHint(secondHint);

        if (secondCurrentValue != null) {
            secondEditText.setText(secondCurrentValue);
        }

        // Hides the whole second field's container, but its text is still read and passed to
        // onInputConfirmed, usually as an empty string.
        if (Utils.isBlank( secondHint)) {
            dialogView.findViewById(R.id.inputName2Layout).setVisibility(View.GONE);
        }

        alertDialogBuilder.setView(dialogView);

        // A positive button must exist here so that getButton in onShow returns it; its real click
        // handler is set there.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Replaced in onShow below, so that the button does not dismiss the dialog.
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // dismiss() does not fire the OnCancelListener, so onCancel is called once on this
                // path.
                dialog.dismiss();
                callback.onCancel();
            }
        });

        // Back and outside touches take this path, which calls onCancel without any Cancel-button
        // handling.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });

        final AlertDialog dialog = alertDialogBuilder.create();

        // The button only exists after show(), so replacing its View click listener has to wait
        // for onShow. Doing so also bypasses the builder's automatic dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        InputTextDialog.hideKeyboard(context, editText);
                        InputTextDialog.hideKeyboard(context, secondEditText);
                        // Both keyboards are hidden first. The callback then gets raw strings,
                        // untrimmed, with the dialog left open for it to dismiss or keep.
                        callback.onInputConfirmed(editText.getText().toString(), secondEditText.getText().toString(), dialog);
                    }
                });
            }
        });

        dialog.show();
        try {
            // Runs after show() because the window is used here. Focus is requested again so the
            // keyboard attaches to the first field, and any failure is only printed.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both fields use plain text input, with no current values.
     */
    public static void showInputDialogWithDefault(Context context, String title, String hint, String secondHint, final InputTextCallBack callback) {
        showInputDialogFull(context, title, hint, InputType.TYPE_CLASS_TEXT, null, secondHint, InputType.TYPE_CLASS_TEXT, null, callback);
    }

    /**
     * A null secondHint hides the second field, giving a single-input dialog.
     */
    public static void showSimpleInputDialog(Context context, String title, String hint, final InputTextCallBack callback) {
        showInputDialogWithDefault(context, title, hint, null, callback);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, and does nothing if the service or
     * view is null.
     */
    private static void showSoftInput(Context context, final View view) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
