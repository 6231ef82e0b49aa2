/*
 * Contracts for the holidays screen. HolidaysActivity implements ViewOps and NewHolidayCallback.
 * HolidayPresenter is the PresenterOps and is built with the activity as both of its arguments.
 * The activity passes taps and dialog results to the presenter, and the presenter drives what the
 * view shows through ViewOps. ModelOps declares nothing.
 */
package net.selvovex.appointmentsplanner.holidays;

import java.util.List;

import net.selvovex.appointmentsplanner.holidays.view.HolidayAdapter;
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;

public interface HolidaysMVP {

    public interface ViewOps {
        void showProgress();

        void dismissProgress();

        void showErrorToast();

        void showEmailSpinner();

        /**
         * This is a raw list, and the activity hands it unchanged to EmailAdapter.setGroups.
         */
        void setGroups(List groups, MyGroupItem currentGroup);

        HolidayAdapter getAdapter();

        void showList();

        void showEmptyState(int drawableResource, String text);

        void showEditDialog(HolidayItem holiday);

        void showNewHolidayDialog();

        void resetView();

        void showSwitch(String message, boolean showOnCalendar);

        void showInfoButton();

        void hideSwitchRow();
    }

    public interface PresenterOps {
        void onAddClicked();

        void loadHolidays();

        void onGroupSelected(MyGroupItem myGroupItem);

        void onHolidayDelete(HolidayItem holiday);

        void onHolidayClick(HolidayItem holiday);

        void setShowOnCalendar(boolean show);

        /**
         * The returned boolean is what HolidaysActivity passes back from onHolidayConfirmed.
         */
        boolean saveHoliday(HolidayItem original, String title, long timeStart, long timeEnd);
    }

    public interface ModelOps {
    }

    public interface NewHolidayCallback {

        /**
         * HolidaysActivity widens the times to whole local days before calling saveHoliday, except
         * when both values are below 10.
         */
        boolean onHolidayConfirmed(HolidayItem original, String title, long timeStart, long timeEnd);
    }
}
