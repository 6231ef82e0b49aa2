/*
 * Holds one group record: a title, a creator key and a filter string built from both. Firebase
 * database annotations leave the static helpers and the equality methods out of the mapping, and
 * stored properties with no matching field are ignored. The two-argument constructor decodes the
 * creator through Utils.decodeKey and then sets the filter to the title followed by the decoded
 * creator. A built-in default group uses a placeholder creator. Equality and hashing compare only
 * title and creator, never the filter.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups;

import androidx.annotation.Keep;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import net.selvovex.appointmentsplanner.MainApplication;
import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

@IgnoreExtraProperties
@Keep
public class MyOldGroupItem {

    private String title;
    private String createdBy;
    private String filter;

    // Placeholder creator used for the built-in default group
    @Exclude
    public static final String DEFAULT_CREATED_BY = "-0";

    @Exclude
    public static MyOldGroupItem createDefault() {
        // The title is read from a string resource through the static application context, so that
        // context must already be set when this runs.
        return new MyOldGroupItem(MainApplication.applicationContext.getString(R.string.my_appointments), DEFAULT_CREATED_BY);
    }

    @Exclude
    public boolean isDefault() {
        // A creator that Utils.isBlank accepts, as with the null left by the no-argument
        // constructor, counts as default just like the placeholder.
        return Utils.isBlank(createdBy) || DEFAULT_CREATED_BY.equals(createdBy);
    }

    public MyOldGroupItem() {
    }

    public MyOldGroupItem(String title, String createdBy) {
        this.title = title;
        this.createdBy = Utils.decodeKey(createdBy);
        // Uses the decoded creator, not the raw argument; for example title "Work" and decoded
        // creator "a@b" give the filter "Worka@b".
        this.filter = this.title + this.createdBy;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getFilter() {
        return filter;
    }

    public String getTitle() {
        return title;
    }

    @Exclude
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyOldGroupItem that = (MyOldGroupItem) o;

        // Null-safe comparison: two null titles are equal, and a null title never equals a
        // non-null one.
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return createdBy != null ? createdBy.equals(that.createdBy) : that.createdBy == null;

    }

    @Exclude
    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (createdBy != null ? createdBy.hashCode() : 0);
        return result;
    }
}
