/*
 * Declares the view, presenter and model contracts for a screen that lists EmailItem entries for a
 * selected MyGroupItem. The presenter loads, adds and removes entries and updates their
 * permissions. It drives the view through progress, dialog, toast, message and list-change
 * callbacks. The model contract declares no methods.
 */
package net.selvovex.appointmentsplanner.sharingEmails.allowedgroups;

import androidx.appcompat.app.AlertDialog;

import net.selvovex.appointmentsplanner.sharingEmails.allowedgroups.view.AllowedEmailAdapter;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;

public interface AllowedEmailMVP {

    interface ViewOps {
        void setItemChecked(int position, boolean checked);
        void showEmailOptions(EmailItem item);
        void showMessage(int res, String message);
        void finishScreen();
        void notifyDataChanged();
        void showProgress();
        void hideProgress();
        void showAddDialog();
        void dismissDialog();
        void showToast(String message);
        void showEmptyView();
        void removeItemAt(int position);
        AllowedEmailAdapter getAdapter();
    }

    interface PresenterOps {
        void onEmailEntered(AlertDialog dialog, String email);
        void loadEmails();
        MyGroupItem getSelectedGroup();
        void updatePermission(EmailItem item, boolean checked);
        void removeEmail(EmailItem item);
        void addEmail(String value);
    }

    interface ModelOps {
    }
}
