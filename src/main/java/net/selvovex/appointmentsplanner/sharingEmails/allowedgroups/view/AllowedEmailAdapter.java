/*
 * Binds a list of EmailItem rows and routes row actions back through AllowedGroupCallback.
 * updateItems replaces the whole list together with the owner's email, and each bind picks one of
 * three row states: the owner row with a badge and no actions, an editable row with delete and
 * permissions buttons, or a read-only row with neither. Delete asks for confirmation through
 * YesNoDialog before calling onRemoveEmail, and the adapter never changes its list except in
 * updateItems.
 */
package net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog;
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem;
import net.selvovex.appointmentsplanner.utils.Utils;

public class AllowedEmailAdapter extends RecyclerView.Adapter<AllowedEmailAdapter.AllowGroupItemViewHolder>{

    /**
     * Raw list that holds EmailItem values; it is created empty and only refilled in place, so it
     * is never null.
     */
    private List                                    items;
    private AllowedGroupCallback                   callback;
    private Context                                 context;
    private LayoutInflater                          inflater;
    /**
     * False until setEditable(true), so by default non-owner rows show no buttons.
     */
    private boolean                                 editable;
    private String                                  ownerEmail;

    public AllowedEmailAdapter(Context context, AllowedGroupCallback listener) {
        callback           = listener;
        this.context        = context;
        inflater            = LayoutInflater.from(context);
        items               = new ArrayList<EmailItem>();
    }

    private void removeAt(int position, View view){
        // Only forwards the item to the callback; the row stays until updateItems supplies a new
        // list.
        callback.onRemoveEmail((EmailItem)items.get(position));
    }

    private void confirmDelete(int position, View view) {
        EmailItem eachEmail = (EmailItem) items.get(position);
        YesNoDialog.showMessage(context, context.getString(R.string.remove_email_confirm_message), dialogView -> {
            // Looks the item up again on confirm, since the list may have been replaced while the
            // dialog was open; if it is gone, nothing is removed.
            int current = items.indexOf(eachEmail);
            if (current >= 0)
                removeAt(current, dialogView);
        });
    }

    private void openPermissions(EmailItem eachEmail, View view) {
        // Always passes true as the second argument.
        callback.onPermissionChange(eachEmail, true);
    }

    public boolean containsItem(EmailItem eachEmail){
        if (Utils.isNotEmpty(items)) {
            // Linear scan using EmailItem.equals; an empty list gives false.
            for (EmailItem x : (List<EmailItem>) items) {
                if (x.equals(eachEmail))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(AllowGroupItemViewHolder holder, int position) {
        EmailItem eachEmail = (EmailItem) items.get(position);
        // The owner check comes first, so the owner's row never gets actions even when editable is
        // true; a blank ownerEmail matches no row.
        if (!Utils.isBlank(ownerEmail) && ownerEmail.equals(eachEmail.email)) {
            // Owner row: show the badge, hide permission/delete
            holder.ownerBadge.setVisibility(View.VISIBLE);
            holder.permissionsButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        } else if (this.editable) {
            holder.ownerBadge.setVisibility(View.GONE);
            holder.permissionsButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Click listeners are set only in this branch; the other two branches hide the buttons
            // instead.
            holder.deleteButton.setOnClickListener(v -> confirmDelete(position, v));
            holder.permissionsButton.setOnClickListener(v -> openPermissions(eachEmail, v));
        } else {
            holder.ownerBadge.setVisibility(View.GONE);
            holder.permissionsButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        holder.emailText.setText(eachEmail.email);
    }

    @Override
    public AllowGroupItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AllowGroupItemViewHolder(inflater.inflate(R.layout.item_email_display, parent, false));
    }

    public class AllowGroupItemViewHolder extends RecyclerView.ViewHolder{
        TextView emailText;
        TextView ownerBadge;
        View     deleteButton;
        View     permissionsButton;

        public AllowGroupItemViewHolder(View itemView) {
            super(itemView);
            emailText   = (TextView) itemView.findViewById(R.id.tv_title);
            ownerBadge        = (TextView) itemView.findViewById(R.id.tv_owner_badge);
            deleteButton      = itemView.findViewById(R.id.btn_delete);
            permissionsButton = itemView.findViewById(R.id.btn_permissions);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setEditable(boolean editable) {
        // Does not notify the RecyclerView, so rows already on screen keep their button state
        // until they are rebound.
        this.editable = editable;
    }

    public void updateItems(List items, String ownerEmail) {
        this.ownerEmail = ownerEmail;
        // Clears and refills the existing list, so a null argument leaves the adapter empty; every
        // row is then redrawn.
        this.items.clear();
        if(items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    public interface AllowedGroupCallback {

        void onRemoveEmail(EmailItem eachEmail);

        void onPermissionChange(EmailItem eachEmail, boolean remove);
    }
}
