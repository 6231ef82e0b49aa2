/*
 * Shows saved SMS texts in a RecyclerView and reports the one the user picks. The list is read
 * once from the HistorySMSDBHelper singleton in the constructor. Every row holder installs the
 * same two listeners. A tap passes the row's string to the callback. A long press opens a popup
 * menu that either deletes the entry from the database and from the in-memory list, or passes it
 * to the callback. Both listeners find the row index through the recyclerView field, which holds a
 * value only after onAttachedToRecyclerView has stored it.
 */
package net.selvovex.appointmentsplanner.historysms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.datastore.HistorySMSDBHelper;

public class HistorySMSAdapter extends RecyclerView.Adapter<HistorySMSAdapter.HistorySMSHolder> {

    private LayoutInflater inflater;
    /**
     * This is a raw list. Entries are cast to CharSequence when bound and to String when clicked,
     * so any other element type throws ClassCastException.
     */
    private List items;
    private Context context;
    private HistorySMSCallBack callBack;
    /**
     * Set by onAttachedToRecyclerView and cleared by onDetachedFromRecyclerView. Both click listeners read it.
     */
    private RecyclerView recyclerView;
    private int viewType;

    public HistorySMSAdapter(Context context, HistorySMSCallBack callBack){
        this.context = context;
        this.callBack = callBack;
        viewType = android.R.attr.type;
        inflater = LayoutInflater.from(context);
        // This is a snapshot. Later database changes show up only through the delete path below,
        // which edits both the database and this list.
        items = HistorySMSDBHelper.getInstance().getEntries();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public HistorySMSHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistorySMSHolder(inflater.inflate(R.layout.history_sms_row, parent, false));
    }

    @Override
    public void onBindViewHolder(HistorySMSHolder holder, int position) {
        holder.textView.setText((CharSequence) items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The int that recyclerView.getChildAdapterPosition returns for the clicked row view is used directly as
            // the index into items.
            int position = recyclerView.getChildAdapterPosition(view);
            String object = (String)items.get(position);
            callBack.onSmsSelected(object);
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The position and string are captured here, before the menu opens, and reused when a
            // menu item is chosen.
            int position = recyclerView.getChildAdapterPosition(view);
            String object = (String) items.get(position);
            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.history_sms_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()){
                        case R.id.menu_delete:
                            // The database entry is deleted by its text. The same index is then
                            // removed from items, and notifyItemRemoved is called with that index so the list and
                            // the view stay in step.
                            HistorySMSDBHelper.getInstance().deleteEntry(object);
                            items.remove(position);
                            notifyItemRemoved(position);
                            break;
                        case R.id.menu_get_sms:
                            callBack.onSmsSelected(object);
                            break;
                    }
                    // This handler returns false; the long-click listener returns true.
                    return false;
                }
            });
            popupMenu.show();
            return true;
        }
    };

    public interface HistorySMSCallBack {
        public void onSmsSelected(String text);
    }

    /**
     * This is a non-static inner class, so it can attach the adapter's shared clickListener and
     * longClickListener instances to each row view.
     */
    public class HistorySMSHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public HistorySMSHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }
    }
}
