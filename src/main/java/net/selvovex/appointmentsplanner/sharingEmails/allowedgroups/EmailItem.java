/*
 * Stores one email address with flags for edit, add, edit, delete and confidentiality permissions,
 * mapped to Firestore through its public fields. Unknown stored properties are ignored when
 * reading, @Exclude keeps the helper methods out of the mapping, and @Keep stops shrinking from
 * removing what reflection needs. Identity is the email, compared without regard to case.
 */
package net.selvovex.appointmentsplanner.sharingEmails.allowedgroups;

import androidx.annotation.Keep;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import net.selvovex.appointmentsplanner.utils.Utils;

@IgnoreExtraProperties
@Keep
public class EmailItem  {
    public boolean canEdit;

    public boolean allowAddNewAppointments;

    public boolean allowEditOthersAppointments;
    public boolean allowEditHisAppointments;

    public boolean allowDeleteOthersAppointments;
    public boolean allowDeleteHisAppointments;

    public boolean isTitleConfidential;
    public boolean isNumberConfidential;
    public boolean isDescriptionConfidential;
    public boolean isPriceConfidential;
    public boolean isAddressConfidential;

    public String email;

    /**
     * Firestore needs this no-argument constructor to build instances when reading documents.
     */
    public EmailItem(){}

    public EmailItem(String email) {
        this(email, true);
    }

    public EmailItem(String email, boolean canEdit) {
        this.email = Utils.isBlank(email) ? email : email.toLowerCase(java.util.Locale.ROOT);
        this.canEdit = canEdit;
    }

    @Exclude
    public String getEmail() {
        // Writes "" into the field itself when it is null, so later direct reads of email also see
        // "".
        if(email == null)
            email = "";
        return email;
    }

    @Exclude
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailItem emailItem = (EmailItem) o;

        boolean isEmailEqual;
        // Two null emails count as equal, while a null email and a non-null one never do.
        if(email != null)
            isEmailEqual = email.equalsIgnoreCase(emailItem.email);
        else
            isEmailEqual = emailItem.email == null;

        return isEmailEqual;
    }

    @Exclude
    @Override
    public int hashCode() {
        return email != null ? email.hashCode() : 0;
    }

    /**
     * Copies every permission and confidentiality flag but not the email, so the item keeps its
     * identity while taking another item's settings.
     */
    @Exclude
    public void copyValues(EmailItem selectedItem) {
        canEdit = selectedItem.canEdit;
        allowAddNewAppointments = selectedItem.allowAddNewAppointments;
        allowEditOthersAppointments = selectedItem.allowEditOthersAppointments;
        allowEditHisAppointments = selectedItem.allowEditHisAppointments;
        allowDeleteOthersAppointments = selectedItem.allowDeleteOthersAppointments;
        allowDeleteHisAppointments = selectedItem.allowDeleteHisAppointments;
        isTitleConfidential = selectedItem.isTitleConfidential;
        isNumberConfidential = selectedItem.isNumberConfidential;
        isDescriptionConfidential = selectedItem.isDescriptionConfidential;
        isPriceConfidential = selectedItem.isPriceConfidential;
        isAddressConfidential = selectedItem.isAddressConfidential;
    }
}
