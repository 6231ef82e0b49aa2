package net.selvovex.appointmentsplanner.workschedule

import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem

/**
 * Contract between [WorkScheduleMVP.ViewOps] and
 * [WorkScheduleMVP.PresenterOps] of the work schedule screen.
 */
interface WorkScheduleMVP {

    /**
     * Operations of the presenter that handles the work schedule
     * on behalf of the view.
     */
    interface PresenterOps : NewWorkScheduleCallback {
        /**
         * Initialize the view.
         */
        fun initView()

        /**
         * Open the editor for the selected day or reset its schedule
         */
        fun resetDayTimes(day: Int, openEditor: Boolean, week: Int)

        /**
         * Set work schedule type
         */
        fun setWorkScheduleType(type: Int)

        /**
         * Show current schedule
         */
        fun showCurrentSchedule()

        /**
         * Change current group
         */
        fun changeGroup(groupItem: MyGroupItem)

        /**
         * Called before destroying the presenter
         */
        fun onDestroy()
    }

    /**
     * This interface displays work schedule
     */
    interface ViewOps {

        /**
         * Display work schedule
         */
        fun displaySchedule(item: WorkScheduleCloudItem)

        /**
         * Display progressbar
         */
        fun showProgress()

        /**
         * Hide progressbar
         */
        fun hideProgress()

        /**
         * Show error
         */
        fun showError()

        /**
         * Open the editor of a day
         */
        fun openDayEditor(item: WorkScheduleCloudItem, day: Int, week: Int)

        /**
         * Display available groups
         */
        fun showGroups(groups: List<MyGroupItem>, currentGroup: MyGroupItem)

        /**
         * Reset view before groups are shown
         */
        fun resetView()
    }

    /**
     * Callback used to save a work schedule.
     */
    interface NewWorkScheduleCallback {
        /**
         * Saves the given work schedule
         */
        fun saveSchedule(day: Int, item: WorkScheduleCloudItem)
    }
}
