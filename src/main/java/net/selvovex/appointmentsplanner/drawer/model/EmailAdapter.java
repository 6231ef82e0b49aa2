/*
 * Spinner adapter over the user's groups. It renders each group's name in a closed-spinner row
 * (full or compact layout) and in dropdown rows. The row at selectedPosition is drawn larger and
 * in a different color. setGroups never leaves the list empty: with no groups it holds a single
 * default group. This keeps getGroupPosition and the spinner working on a list of at least one
 * item. The view keeps selectedPosition in step with the spinner, because the spinner does not
 * tell the adapter its selection.
 */
package net.selvovex.appointmentsplanner.drawer.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.Utils;

public class EmailAdapter extends BaseAdapter implements SpinnerAdapter {


    /**
     * Chooses the smaller closed-spinner layout in getView; it only takes effect on rows inflated
     * after it changes.
     */
    private boolean compact = false;
    private List groups = new ArrayList();

    private Context context;
    private final int selectedColor;
    private final int normalColor;

    /**
     * Affects only dropdown styling; position 0 is highlighted until the view sets another.
     */
    private int selectedPosition;

    public EmailAdapter(Context context)
    {
        this.context = context;
        selectedColor = Utils.getThemeColor(context, R.color.dark_white);
        normalColor = Utils.getThemeColor(context, R.color.color_primary_light);
    }

    public MyGroupItem getGroupItem(int position)
    {
        return (MyGroupItem) groups.get(position);
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    /**
     * A null group is looked up as the default group, matching the placeholder setGroups inserts
     * for an empty list. indexOf relies on MyGroupItem equality and gives -1 when no entry
     * matches.
     */
    public int getGroupPosition(MyGroupItem group){
        MyGroupItem selectedGroup = group;
        if(selectedGroup == null)
            selectedGroup = MyGroupItem.createDefault();
        return groups.indexOf(selectedGroup);
    }

    /**
     * getView and getDropDownView inflate with this context, so release only once the spinner no
     * longer draws from this adapter.
     */
    public void release(){
        context = null;
    }

    /**
     * Copies the entries into the adapter's own list rather than keeping the caller's list. When
     * Utils.isNotEmpty rejects the input, the single default group is added instead, so getCount
     * is at least 1 after any call.
     */
    public void setGroups(List groups) {
        this.groups.clear();

        if(Utils.isNotEmpty(groups)) {
            this.groups.addAll(groups);
        } else {
            this.groups.add(MyGroupItem.createDefault());
        }
        notifyDataSetChanged();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override public int getCount() {
        return groups.size();
    }

    @Override public Object getItem(int i) {
        return groups.get(i);
    }

    /**
     * The position doubles as the item id, so ids shift when the list changes.
     */
    @Override public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a new row on every call and fills android.R.id.text1 with the group's name.
     */
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        if (compact) {
            v = View.inflate(context, R.layout.view_spinner_compact_item, null);
        } else {
            v = View.inflate(context, R.layout.view_spinner_item, null);
        }

        TextView itemTitle = v.findViewById(android.R.id.text1);
        itemTitle.setText(((MyGroupItem) groups.get(i)).getName());
        return v;
    }

    @Override public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        TextView textView = (TextView) View.inflate(context, R.layout.view_spinner_dropdown_item, null);
        // For example, with selectedPosition 2, row 2 gets selectedColor at 17sp and every other
        // row gets normalColor at 15sp.
        if(position == selectedPosition){
            textView.setTextColor(selectedColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        else {
            textView.setTextColor(normalColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        textView.setText(((MyGroupItem) groups.get(position)).getName());

        return textView;
    }
}
