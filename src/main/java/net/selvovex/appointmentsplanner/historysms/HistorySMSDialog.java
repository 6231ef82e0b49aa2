/*
 * A dialog fragment that lists the SMS history inside an AlertDialog. show creates the fragment,
 * stores the caller's callback and calls show with activity.getSupportFragmentManager() and the tag "History".
 * onCreateDialog inflates the list layout and wires up a HistorySMSAdapter. When an item is
 * selected, the adapter's callback forwards the text to the stored callback and then calls dismiss. The
 * dialog is built around that view.
 */
package net.selvovex.appointmentsplanner.historysms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.customViews.WrapContentLinearLayoutManager;
import net.selvovex.appointmentsplanner.utils.DialogSizingExtensionsKt;

public class HistorySMSDialog extends DialogFragment {


    private AlertDialog alertDialog;
    private HistorySMSAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Assigned only in show and read when an SMS is selected.
     */
    private HistorySMSAdapter.HistorySMSCallBack callBack;

    public static void show(AppCompatActivity activity, HistorySMSAdapter.HistorySMSCallBack callBack){
        HistorySMSDialog historySMSDialog = new HistorySMSDialog();
        historySMSDialog.callBack = callBack;
        historySMSDialog.show(activity.getSupportFragmentManager(), "History");
    }

    /**
     * After super.onStart runs, setDialogMaxWidth adjusts the width of this dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        DialogSizingExtensionsKt.setDialogMaxWidth(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is handed to the builder below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_history_sms, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new HistorySMSAdapter(getActivity(), new HistorySMSAdapter.HistorySMSCallBack() {
            @Override
            public void onSmsSelected(String text) {
                // The caller, when still set, receives the text before dismiss runs.
                if (callBack != null) callBack.onSmsSelected(text);
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The cancel button's listener has an empty body, so pressing it does no work of its own.
        builder.setView(view)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // The built dialog is kept in alertDialog as well as returned.
        return alertDialog = builder.create();
    }
}
