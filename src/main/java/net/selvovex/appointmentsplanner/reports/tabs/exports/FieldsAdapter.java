/*
 * Backs a multi-select list whose closed view is one TextView listing the labels of the selected
 * StateVO items, and whose drop-down rows each pair a label with a checkbox bound to one item's
 * selected flag. Checking a box writes the flag into the shared items list and calls
 * notifyDataSetChanged, so the summary text is rebuilt from that list on the next getView. Tapping
 * a label toggles its row's checkbox, which then follows the same path.
 */
package net.selvovex.appointmentsplanner.reports.tabs.exports;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.selvovex.appointmentsplanner.R;

import java.util.ArrayList;
import java.util.List;

public class FieldsAdapter extends ArrayAdapter<StateVO> {

    private Context context;
    private int textColor;
    private ArrayList<StateVO> items;
    private FieldsAdapter self;
    /**
     * Set while a recycled row's checkbox is reset to its item's state, so that reset is not
     * written back as a user choice.
     */
    private boolean suppressCheckEvents = false;
    /**
     * A single TextView is reused for every position, because getView ignores position and only
     * rebuilds the text.
     */
    private TextView summaryView;

    public FieldsAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The list passed in must be an ArrayList of StateVO, or this cast throws
        // ClassCastException. The adapter keeps that same list, so callers of getItems see the
        // selections made here.
        items = (ArrayList<StateVO>) objects;
        self = this;
        textColor = ContextCompat.getColor(context, 2131100499);
    }

    /**
     * Example: items A (selected), B and C (selected) give "A, C". With none selected, the string
     * resource fetched below is returned instead.
     */
    private String joinSelectedNames() {
        StringBuilder names = new StringBuilder();
        for (StateVO vo : items) {
            if (vo.isSelected()) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(vo.getLabel());
            }
        }
        if (names.length() == 0) {
            names.append(context.getString(2131952122));
        }
        return names.toString();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (summaryView == null) {
            summaryView = new TextView(context);
        }

        summaryView.setTextColor(textColor);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView.setText(joinSelectedNames());

        return summaryView;
    }

    /**
     * The label's tag holds its row's ViewHolder (set in buildItemView), so flipping the checkbox
     * here fires onItemChecked like a direct tap would.
     */
    private static void toggleCheck(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.getCheckBox().setChecked(!holder.getCheckBox().isChecked());
    }

    private void onItemChecked(CompoundButton buttonView, boolean isChecked) {
        // The checkbox tag is the row position, reset on every rebind so that a recycled row maps
        // to its current item.
        int pos = (Integer) buttonView.getTag();
        if (!suppressCheckEvents)
            items.get(pos).setSelected(isChecked);
        // Refreshes the views so the closed summary reflects the new selection.
        notifyDataSetChanged();
    }

    public View buildItemView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            // A row is inflated only when no view is recycled. Its holder is cached as the view's
            // tag so that later rebinds skip findViewById.
            convertView = mInflater.inflate(2131558453, null);

            holder = new ViewHolder();
            holder.setLabel((TextView) convertView.findViewById(R.id.selection_label));
            holder.setCheckBox((CheckBox) convertView.findViewById(R.id.selection_cb));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.getLabel().setText(items.get(pos).getLabel());
        holder.getLabel().setTag(holder);
        holder.getLabel().setOnClickListener(v -> {
            toggleCheck(v);
        });

        // The old listener is detached before setChecked, so restoring this item's state does not
        // fire a listener left from the row's previous position.
        suppressCheckEvents = true;
        holder.getCheckBox().setOnCheckedChangeListener(null);
        holder.getCheckBox().setChecked(items.get(pos).isSelected());
        suppressCheckEvents = false;

        holder.getCheckBox().setTag(pos);
        // Attached only after the state is restored, so only later changes reach onItemChecked.
        holder.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> {
            onItemChecked(buttonView, isChecked);
        });


        return convertView;
    }

    private class ViewHolder {
        private TextView label;
        private CheckBox checkBox;

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getLabel() {
            return label;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public void setLabel(TextView label) {
            this.label = label;
        }
    }

    /**
     * Returns the same list the adapter mutates, so the selected flags read from it are current.
     */
    public ArrayList<StateVO> getItems() {
        return items;
    }
}
