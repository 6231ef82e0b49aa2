/*
 * Shows a mixed list of section titles and share groups in a RecyclerView. Any element that is a
 * MyGroupItem gets view type 0 and a group card; every other element gets type 1 and a title row
 * showing its toString(). Each card sets up its buttons from three facts: whether the group is the
 * default one, whether the stored user email equals createdBy, and whether the group is accepted.
 * Action and join taps go to the listeners passed to the constructor. Card and share taps go to
 * onItemClicked, which shows an info dialog for the default group or opens AllowedEmailActivity
 * for a group the user owns.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view.AllowedEmailActivity
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * mContext must be an Activity because onItemClicked starts AllowedEmailActivity with
 * startActivityForResult on it.
 */
class SharingWorkAdapter (
    private val mContext: Activity,
    private val deleteListener: DeleteClickedListener,
    private val joinGroupListener : JoinGroupListener,
    private val longClickListener: View.OnLongClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(mContext)
    /**
     * Typed as Any? so titles and groups can share one list; getItemViewType and onBindViewHolder
     * tell them apart with an `is MyGroupItem` check.
     */
    private val items = arrayListOf<Any?>()

    interface DeleteClickedListener {
        fun onDelete(item: MyGroupItem?)
    }

    interface JoinGroupListener {
        fun onJoinGroup(item: MyGroupItem?)
    }

    inner class TitleViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.titleTextView)

        fun setTitle(text: String?) {
            titleView.text = text
        }
    }

    inner class SharingWorkViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.titleTextView)
        private val ownerView: TextView = itemView.findViewById(R.id.descriptionTextView)
        private val joinButton : Button =itemView.findViewById(R.id.bottomLeftButton)
        private val shareButton : Button =itemView.findViewById(R.id.bottomRightButton)
        private val actionButton : Button =itemView.findViewById(R.id.topRightButton)

        /**
         * A null item gives isDefault == null, so it takes the non-default branch with null owner
         * and name values.
         */
        fun bind (item: MyGroupItem?) {
            val isDefault = item?.isDefault()

            // All cards share the one long-click listener from the constructor.
            itemView.setOnLongClickListener(longClickListener)

            //name
            val namePlaceholder = mContext.getString(R.string.activity_sharework_group_header_name)
            val mappedName = String.format(namePlaceholder, item?.name)
            titleView.text = mappedName

            // set owner info
            if (isDefault == true) {
                ownerView.text = mContext.getString(R.string.default_group_owner)
                actionButton.visibility = View.GONE // hide delete action
                joinButton.visibility = View.GONE
                shareButton.visibility = View.VISIBLE
                shareButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_share_amber, 0, 0, 0)
                shareButton.setText(R.string.in_app_group_share_button_label)
            } else {
                actionButton.visibility = View.VISIBLE

                // The owner shown and compared below is the raw createdBy, as in the isOwner
                // check further down.
                val owner = item?.createdBy
                ownerView.text = String.format(mContext.getString(R.string.activity_sharework_group_header_owner), owner)

                // a member who accepted someone else's group can leave it; the owner can delete it and an invitee decline it
                if(owner != ApplicationPreferences.getInstance().getUserEmail() && item?.accepted == true) {
                    actionButton.text = mContext.getString(R.string.activity_sharework_group_leave)
                    actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_exit_amber, 0, 0, 0)
                } else {
                    actionButton.text = mContext.getString(if (owner == ApplicationPreferences.getInstance().getUserEmail()) R.string.activity_sharework_group_delete else R.string.decline)
                    actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete_amber, 0, 0, 0)
                }

                // All three labels route to deleteListener.onDelete, so the listener has to tell
                // leave, delete and decline apart from the item itself.
                actionButton.setOnClickListener {onDeleteClicked (this@SharingWorkAdapter, item, it)}

                val isOwner = ApplicationPreferences.getInstance().getUserEmail() == item?.createdBy
                // Only the owner can add emails; the share button is also the way into
                // AllowedEmailActivity through clickListener below.
                shareButton.visibility = if (isOwner) View.VISIBLE else View.GONE
                shareButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_share_blue_dark, 0, 0, 0)
                shareButton.setText(R.string.activity_sharework_group_add_email)

                // Join is offered only for a pending invitation: not accepted and not owned. Those
                // same rows show "decline" on the action button.
                if (item?.accepted != true && !isOwner) {
                    joinButton.visibility = View.VISIBLE
                    joinButton.setOnClickListener {onJoinClicked (this@SharingWorkAdapter, item, it)}
                } else
                    joinButton.visibility = View.GONE
            }

            // Set on every bind so recycled views never keep the previous item's handler. For the
            // default group, the share button also opens the info dialog.
            val clickListener = View.OnClickListener { onItemClicked(isDefault, this@SharingWorkAdapter, item, it) }
            itemView.setOnClickListener(clickListener)
            shareButton.setOnClickListener (clickListener)
        }
    }

    /**
     * The view types from getItemViewType keep holder and item kinds matched. A null title item
     * gives a null text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when {
            (item is MyGroupItem && holder is SharingWorkViewHolder) -> holder.bind(item)
            (holder is TitleViewHolder) -> holder.setTitle(item?.toString())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 must match the value getItemViewType returns for MyGroupItem elements.
        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.list_group_info_item, parent, false)
            SharingWorkViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_title_item_layout, parent,false)
            TitleViewHolder(view)
        }
    }

    fun setItems(list: List<Any?>?) {
        // A null list is ignored and leaves the current rows in place; an empty list clears them.
        if(list == null) return

        items.clear()
        items.addAll(list)
        // A full refresh is done on every call, with no diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return when (items[position] is MyGroupItem) {
            true -> 0
            false -> 1
        }
    }

    /**
     * adapter is always this adapter; the view argument is not read.
     */
    private fun onDeleteClicked(adapter: SharingWorkAdapter, item: MyGroupItem?,  @Suppress("UNUSED_PARAMETER")v: View?) {
        adapter.deleteListener.onDelete(item)
    }

    private fun onJoinClicked(adapter: SharingWorkAdapter, item: MyGroupItem?,  @Suppress("UNUSED_PARAMETER")v: View?) {
        adapter.joinGroupListener.onJoinGroup(item)
    }

    /**
     * Taps on rows that are neither the default group nor owned by the user do nothing.
     */
    private fun onItemClicked(isDefault: Boolean?, adapter: SharingWorkAdapter, item: MyGroupItem?, @Suppress("UNUSED_PARAMETER") v: View?) {
        if(isDefault == true) {
            InfoDialog.showTitledMessage(
                adapter.mContext,
                adapter.mContext.getString(R.string.activity_sharework_inapp_group_name),
                adapter.mContext.getString(
                    R.string.activity_sharework_inapp_group_hint))

        } else if (item?.createdBy == ApplicationPreferences.getInstance().getUserEmail()) {
            val intent = Intent(adapter.mContext, AllowedEmailActivity::class.java)
            // The screen it opens learns which group to edit from groupId under GROUP_ID_KEY.
            intent.putExtra(AllowedEmailActivity.GROUP_ID_KEY, item?.groupId)

            // The result comes back to mContext's onActivityResult under
            // AllowedEmailActivity.REQUEST_CODE.
            adapter.mContext.startActivityForResult(intent, AllowedEmailActivity.REQUEST_CODE)
        }
    }
}
