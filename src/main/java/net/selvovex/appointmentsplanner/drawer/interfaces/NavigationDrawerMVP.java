/*
 * Contracts that wire the navigation drawer together. The view forwards option clicks and group
 * choices to PresenterOps. The presenter reads and stores the current group through ModelOps and
 * drives the group spinner and option list back through RequiredViewOps. Group lists are raw Lists
 * whose elements the adapters cast to MyGroupItem.
 */
package net.selvovex.appointmentsplanner.drawer.interfaces;

import java.util.List;

import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;

public interface NavigationDrawerMVP {

    interface PresenterOps {
        // Group management
        void refreshGroups();
        void updateGroupList();
        void onGroupSelected(MyGroupItem group);

        // navigation events
        void onOptionClicked(ClickableOption option);

        void cleanup();
        void onDestroy();

        void showTutorialIfNeeded();
    }

    interface ModelOps {
        MyGroupItem getSelectedGroup();
        List getGroups();
        void saveSelectedGroup(MyGroupItem group);
    }

    interface RequiredViewOps {
        void showGroups(List groups);

        void selectSpinnerItem(int position);

        int findGroupPosition(MyGroupItem group);

        /**
         * Called by the presenter after a click; the implementation runs the option and closes the
         * drawer.
         */
        void onOptionSelected(ClickableOption option);

        void populateOptions();

        void showPriceTutorial();
    }

    interface RequiredPresenterOps {

    }
}
