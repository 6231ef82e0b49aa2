/*
 * A spinner adapter over a list of Pair entries, each shown by the text in its first element. The
 * closed spinner shows the entry in a compact or card layout, chosen by compactLayout. The
 * drop-down list inflates a row for each entry and marks the one at selectedPosition with
 * selectedColor and a larger text size.
 */
package net.selvovex.appointmentsplanner.holidays.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

public class DaysOfWeekAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    /**
     * selectedPosition is compared against each drop-down position, and selectedColor colors the
     * matching row.
     */
    private int selectedPosition, selectedColor;
    /**
     * Each element must be a Pair whose first value is a CharSequence, because both view methods
     * cast it that way.
     */
    private List items;
    private boolean compactLayout;

    public DaysOfWeekAdapter(Context context, List items, int selectedPosition, int selectedColor, boolean compactLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.selectedColor = selectedColor;
        this.compactLayout = compactLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) View.inflate(context, R.layout.row_drop_down, null);
        // The selected row gets selectedColor at size dpToPx(6). Every other row is black at size
        // dpToPx(5).
        if(position == selectedPosition) {
            view.setTextColor(selectedColor);
            view.setTextSize(Utils.dpToPx(context, 6));
        } else {
            view.setTextColor(Color.BLACK);
            view.setTextSize(Utils.dpToPx(context, 5));
        }
        view.setText((CharSequence) ((Pair) items.get(position)).first);
        return view;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Item ids are just positions, so they change whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both layouts must contain a TextView with id android.R.id.text1, since that view is looked
     * up and filled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if(compactLayout){
            view = View.inflate(context, R.layout.compact_numeration_layout, null);
        } else {
            view = View.inflate(context, R.layout.numeration_card_view, null);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText((CharSequence) ((Pair) items.get(position)).first);
        ((TextView) view.findViewById(android.R.id.text1)).setTextSize(Utils.dpToPx(context, 5));
        return view;
    }
}
