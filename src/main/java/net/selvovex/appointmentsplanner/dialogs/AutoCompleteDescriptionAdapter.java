/*
 * Supplies autocomplete suggestions for an appointment description field. Its filter passes the
 * typed text to the appointments manager's search and replaces the adapter contents with the
 * returned strings. Each suggestion is drawn as a TextView row, and tapping a row writes its text
 * into the input field and closes the dropdown.
 */
package net.selvovex.appointmentsplanner.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager;

public class AutoCompleteDescriptionAdapter extends ArrayAdapter<String> implements Filterable {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The field that receives the chosen suggestion; set once in the constructor.
     */
    private final AppCompatAutoCompleteTextView inputView;

    /**
     * Adapter that suggests descriptions of existing appointments.
     *
     * @param context Used to inflate the suggestion rows.
     * @param inputView The AutoCompleteTextView that receives the selected suggestion.
     */
    public AutoCompleteDescriptionAdapter(Context context,AppCompatAutoCompleteTextView inputView) {
        // The layout id of -1 is never used because getView inflates its own row layout.
        super(context, -1);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.inputView = inputView;
    }

    private void selectItem(int position,View view) {
        String item = getItem(position);
        // Setting the text directly replaces whatever the user had typed with the full suggestion.
        inputView.setText(item);
        inputView.dismissDropDown();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A null result converts to an empty string instead of throwing.
                return resultValue == null ? "" : resultValue.toString();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this off the UI thread; the CharSequence is turned into a String
                // before searching.
                List<String> list = NewAppointmentsManager.Companion.getOrCreateInstance().searchAppointments(constraint+"");

                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                filterResults.count = list.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Old suggestions are always cleared first, so an empty or null result leaves the
                // list empty.
                clear();
                if (results.values != null) {
                    addAll((List<String>)results.values);
                }
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // With no results the adapter signals that its data is invalid rather than
                    // merely changed.
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row;

        if (convertView != null) {
            // Reused rows are cast straight to TextView, so the row layout's root view must be a
            // TextView.
            row = (TextView) convertView;
        } else {
            row = (TextView) inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
        }
        row.setText(getItem(position));

        // The click listener is set again on each bind because a recycled row now shows a
        // different position.
        row.setOnClickListener(v -> selectItem(position,v));

        row.setLongClickable(true);
        return row;
    }
}
