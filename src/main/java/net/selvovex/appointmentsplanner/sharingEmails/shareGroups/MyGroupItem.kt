/*
 * Models a shared work group as read from and written to Firestore, with the member entries and
 * flags that decide what the current user may do with its appointments. Permission checks compare
 * the creator and member emails with the user email in ApplicationPreferences, and createDefault
 * builds a synthetic entry that stands for all groups.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups

import androidx.annotation.Keep
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.EmailItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * Firestore builds instances through the no-argument constructor, and document fields with no
 * matching property are ignored.
 */
@IgnoreExtraProperties
@Keep
class MyGroupItem() {
    var groupId: String? = ""
    var name: String = ""
    var createdBy: String = ""
    var accepted: Boolean? = null
    var emails: List<EmailItem>? = null
    var deleted: Boolean? = null
    var canEdit: Boolean? = null
    /**
     * When this is left null on write, Firestore fills it with the server's time.
     */
    @ServerTimestamp
    var lastUpdateTimestamp: Date? = null

    constructor(name: String, createdBy: String, groupId: String?) : this() {
        this.name = name
        this.createdBy = createdBy
        this.groupId = groupId
    }

    /**
     * Any one rule grants permission. Only the first member entry with the user's email is
     * consulted, and a null member list counts as not allowed.
     */
    fun canCreateAppointments(): Boolean {
        return canEdit == true ||
                isDefault() ||
                createdBy == ApplicationPreferences.getInstance().userEmail ||
                emails?.firstOrNull { it.email == ApplicationPreferences.getInstance().userEmail }?.allowAddNewAppointments == true
    }

    fun canEditAppointments(): Boolean {
        return canEdit == true ||
                isDefault() ||
                createdBy == ApplicationPreferences.getInstance().userEmail ||
                emails?.firstOrNull { it.email == ApplicationPreferences.getInstance().userEmail }?.allowEditOthersAppointments == true
    }

    /**
     * Excluded so that Firestore does not map this is-prefixed method to a stored field.
     */
    @Exclude
    fun isDefault() = Utils.isBlank(createdBy) || DEFAULT_CREATED_BY == createdBy || DEFAULT_CREATED_BY == groupId

    /**
     * Identity rests on the group ID alone, so two items with null IDs are equal.
     */
    override fun equals(other: Any?) = other is MyGroupItem && other.groupId == groupId

    override fun hashCode() = groupId.hashCode()

    companion object {
        @Exclude
        val DEFAULT_CREATED_BY = "-0"
        @Exclude
        @JvmStatic
        fun createDefault(): MyGroupItem {
            val myGroupItem = MyGroupItem(MainApplication.applicationContext.getString(R.string.all_work_groups), DEFAULT_CREATED_BY, DEFAULT_CREATED_BY)
            myGroupItem.accepted = true
            myGroupItem.canEdit = true
            return myGroupItem
        }
    }
}
