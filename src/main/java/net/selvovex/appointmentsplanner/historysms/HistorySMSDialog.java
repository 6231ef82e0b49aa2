/*
 * A dialog fragment that lists the SMS history inside an AlertDialog. show creates the fragment,
 * stores the caller's callback and calls y2 with activity.H2() and the tag "History".
 * onCreateDialog inflates the list layout and wires up a HistorySMSAdapter. When an item is
 * selected, the adapter's callback forwards the text to the stored callback and then calls l2. The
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
        historySMSDialog.y2(activity.H2(), "History");
    }

    /**
     * After super.e1 runs, fitDialogWidth adjusts the width of this dialog.
     */
    @Override
    public void e1() {
        super.e1();
        DialogSizingExtensionsKt.fitDialogWidth(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is handed to the builder below.
        View view = t().getLayoutInflater().inflate(R.layout.dialog_history_sms, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(t());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new HistorySMSAdapter(t(), new HistorySMSAdapter.HistorySMSCallBack() {
            @Override
            public void onSmsSelected(String text) {
                // The caller receives the text before l2 runs.
                callBack.onSmsSelected(text);
                l2();
            }
        });
        recyclerView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(t());
        // The cancel button's listener has an empty body, so pressing it does no work of its own.
        builder.s(view)
                .m(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // The built dialog is kept in alertDialog as well as returned.
        return alertDialog = builder.a();
    }
}
