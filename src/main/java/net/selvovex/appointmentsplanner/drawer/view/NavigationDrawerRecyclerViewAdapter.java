/*
 * RecyclerView adapter for the drawer's option rows. Each row is inflated from drawer_list_item
 * and bound to its icon, title and divider visibility. A row click resolves its position through
 * the RecyclerView and hands the matching option to the listener. setOptions swaps in a whole new
 * list and redraws every row.
 */
package net.selvovex.appointmentsplanner.drawer.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.R;

public class NavigationDrawerRecyclerViewAdapter
    extends RecyclerView.Adapter<NavigationDrawerRecyclerViewAdapter.DrawerItemHolder> {

    private final AppCompatActivity activity;
    /**
     * Raw list; every element is cast to NavigationDrawerOptionViewModel on bind and on click.
     */
    private List options = new ArrayList();
    private final OnOptionClickListener listener;
    private final RecyclerView recyclerView;

    public interface OnOptionClickListener {
        void onOptionClick(NavigationDrawerOptionViewModel option);
    }

    public NavigationDrawerRecyclerViewAdapter(final AppCompatActivity activity,
                                               final OnOptionClickListener listener,
                                               final RecyclerView recyclerView) {
        this.activity = activity;
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    public final class DrawerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final String TAG = NavigationDrawerRecyclerViewAdapter.DrawerItemHolder.class.getSimpleName();

        ImageView icon;
        TextView title;
        View divider;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.navigation_drawer_icon);
            title = (TextView)itemView.findViewById(R.id.navigation_drawer_title);
            divider = itemView.findViewById(R.id.navigation_drawer_divider);
            // One holder handles clicks for its row, so the click must resolve which option the
            // row currently shows.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 (RecyclerView.NO_POSITION) when the holder is not tied to a
            // current adapter item, for example during a pending data change. The check below
            // skips such clicks instead of indexing with -1.
            final int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
            if(position >= 0) {
                Log.d(TAG, "onClick: " + ((NavigationDrawerOptionViewModel)options.get(position)).getTitle());
                listener.onOptionClick((NavigationDrawerOptionViewModel)
                        options.get(position));
            }
        }
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        NavigationDrawerOptionViewModel option = (NavigationDrawerOptionViewModel) options.get(position);

        holder.icon.setImageResource(option.getIconResId());

        holder.title.setText(option.getTitle());

        // The option's visibility controls only the divider; the icon and title are always shown.
        holder.divider.setVisibility(option.getVisibility());
    }

    @Override
    public NavigationDrawerRecyclerViewAdapter.DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params
        // and leaves attaching to the RecyclerView.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_list_item, parent, false);
        return new DrawerItemHolder(view);
    }

    public void setOptions(List options)
    {
        // Keeps the caller's list itself, not a copy, so later changes to it show up on the next
        // bind.
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
