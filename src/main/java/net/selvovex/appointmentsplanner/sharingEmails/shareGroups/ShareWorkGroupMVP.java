/*
 * Contracts for the share-groups screen, split into view, presenter and model roles. The view
 * shows dialogs, progress, a toggle between list and empty state, and toasts, and it hands out its
 * list adapter. The presenter takes the user's actions: creating, leaving, deleting or selecting a
 * group, refreshing, and the tutorial and info buttons. The activity implements ViewOps and passes
 * itself to the presenter, which calls back through these methods.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.view.SharingWorkAdapter;

public interface ShareWorkGroupMVP {

    interface ViewOps {
        void showInfoButton();
        void showCreateGroupDialog();
        void close();
        void showProgress();
        void hideProgress();
        void showSnackbarError();
        void showToast(String mesage);
        void confirmDeleteOrDeclineGroup(MyGroupItem groupItem);
        void showList();
        void showEmptyState(int emptyImageResourceId, String emptyText);
        void confirmLeaveGroup(MyGroupItem groupItem);
        void showMessageRes(int resId);
        /**
         * isEmptyState lets the caller choose between the fuller empty-state dialog and a plain
         * info message.
         */
        void showInfoDialog(int resId, boolean isEmptyState);
        void openTutorial();
        /**
         * Gives the presenter direct access to the adapter, so it can update list contents without
         * a separate view method.
         */
        SharingWorkAdapter getAdapter();
        void confirmSignIn();
    }

    interface PresenterOps {

        void start();
        void createGroup(AlertDialog dialog, String groupName);
        void leaveGroup(MyGroupItem group);
        void deleteOrDeclineGroup(MyGroupItem group);
        void removeGroup(final MyGroupItem group);
        void onAddGroupClicked();
        void refreshGroups();
        void selectGroup(MyGroupItem group);
        void onTutorialClosed();
        void onInfoClicked();
    }

    interface ModelOps {
        void setGroupList(List<MyGroupItem> result);
    }
}
