/*
 * Presents one group's work schedule to the view and applies the user's changes to it. Reads come
 * from ApplicationPreferences: the local schedule for the default group, or the cached cloud
 * schedule for the current group. Every change, whether clearing a day or switching the schedule
 * type, ends in saveSchedule. For the default group it stores the schedule locally and flags it
 * for backup; for any other group it posts the schedule through RCloudFirebase and caches it only
 * when the post succeeds. Each view call goes through the nullable viewOps, so after onDestroy the
 * view is no longer touched while asynchronous results still update the cache.
 */
package net.selvovex.appointmentsplanner.workschedule.presenter

import android.app.Activity

import java.util.Calendar

import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.workschedule.WorkScheduleMVP
import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem

/**
 * Presenter of the work schedule screen
 */
class WorkSchedulePresenter(activity: Activity?, viewOps: WorkScheduleMVP.ViewOps?) : WorkScheduleMVP.PresenterOps {

    /**
     * Nullable and cleared by onDestroy; every use is a safe call, so a save result that arrives
     * after the screen is gone skips the view.
     */
    private var viewOps: WorkScheduleMVP.ViewOps? = viewOps
    private var activity: Activity? = activity

    /**
     * Holds the result handler for saves to non-default groups; it reaches the presenter's private
     * viewOps through the instance passed in.
     */
    companion object {

        /**
         * Handle work schedule save result
         */
        private fun onSaveResult(
            preferences: ApplicationPreferences,
            item: WorkScheduleCloudItem,
            presenter: WorkSchedulePresenter,
            result: Boolean?
        ) {
            if (result == true) {
                // Runs only on success; the cache is keyed by the current group's id at the time
                // the callback fires, and saveSchedule handles a group switch made before the save
                // returns by caching under the group the save was made for.
                preferences.cloudWorkSchedules[preferences.currentGroup.groupId!!] = item
                preferences.saveCloudWorkSchedules()
                presenter.viewOps?.displaySchedule(item)
            } else {
                // A null result is treated as a failure, the same as false.
                presenter.viewOps?.showError()
            }
            // Runs on both outcomes, closing the progress indicator shown by saveSchedule.
            presenter.viewOps?.hideProgress()
        }
    }

    /**
     * Get current work schedule from preferences
     */
    private fun getCurrentSchedule(): WorkScheduleCloudItem {
        val preferences = ApplicationPreferences.getInstance()

        // For a non-default group with no cached schedule, a new empty WorkScheduleCloudItem is
        // returned; it is not stored until something passes it to saveSchedule.
        val item = if (preferences.isDefaultGroup()) {
            preferences.workSchedule
        } else {
            preferences.cloudWorkSchedules[preferences.currentGroup.groupId]
                ?: WorkScheduleCloudItem()
        }
        return item
    }

    /**
     * Shows the current schedule first, then the group picker only when more than one group
     * exists; resetView runs before showGroups so the picker starts from a reset view.
     */
    override fun initView() {
        showCurrentSchedule()

        if (ApplicationPreferences.getInstance().groups.size > 1) {
            viewOps?.resetView()
            viewOps?.showGroups(
                ApplicationPreferences.getInstance().groups,
                ApplicationPreferences.getInstance().currentGroup
            )
        }
    }

    /**
     * With openEditor set, the item goes to the day editor and nothing is saved here; otherwise
     * the chosen day and week slot is cleared and saved at once.
     */
    override fun resetDayTimes(day: Int, openEditor: Boolean, week: Int) {
        val item = getCurrentSchedule()

        if (openEditor) {
            viewOps?.openDayEditor(item, day, week)
        } else {
            // day is a Calendar weekday constant (SUNDAY is 1, SATURDAY is 7); any other value
            // matches no branch, which leaves the item unchanged, though it is still saved. week
            // is zero-based: 1 selects the Week2 fields, 2 the Week3 fields, and any other value,
            // including 0, the first-week fields. Example: day 2 (MONDAY) with week 1 clears the
            // mondayWeek2 start, end and break times.
            when (day) {
                Calendar.SUNDAY -> when (week) {
                    2 -> {
                        // Start and end are set to -1 while the break bounds are set to 0; every
                        // week branch of every day uses the same pair of values.
                        item.sundayWeek3StartTime = -1L
                        item.sundayWeek3EndTime = -1L
                        item.sundayWeek3BreakStartTime = 0L
                        item.sundayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.sundayWeek2StartTime = -1L
                        item.sundayWeek2EndTime = -1L
                        item.sundayWeek2BreakStartTime = 0L
                        item.sundayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.sundayStartTime = -1L
                        item.sundayEndTime = -1L
                        item.sundayBreakStartTime = 0L
                        item.sundayBreakEndTime = 0L
                    }
                }
                Calendar.MONDAY -> when (week) {
                    2 -> {
                        item.mondayWeek3StartTime = -1L
                        item.mondayWeek3EndTime = -1L
                        item.mondayWeek3BreakStartTime = 0L
                        item.mondayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.mondayWeek2StartTime = -1L
                        item.mondayWeek2EndTime = -1L
                        item.mondayWeek2BreakStartTime = 0L
                        item.mondayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.mondayStartTime = -1L
                        item.mondayEndTime = -1L
                        item.mondayBreakStartTime = 0L
                        item.mondayBreakEndTime = 0L
                    }
                }
                Calendar.TUESDAY -> when (week) {
                    2 -> {
                        item.tuesdayWeek3StartTime = -1L
                        item.tuesdayWeek3EndTime = -1L
                        item.tuesdayWeek3BreakStartTime = 0L
                        item.tuesdayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.tuesdayWeek2StartTime = -1L
                        item.tuesdayWeek2EndTime = -1L
                        item.tuesdayWeek2BreakStartTime = 0L
                        item.tuesdayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.tuesdayStartTime = -1L
                        item.tuesdayEndTime = -1L
                        item.tuesdayBreakStartTime = 0L
                        item.tuesdayBreakEndTime = 0L
                    }
                }
                Calendar.WEDNESDAY -> when (week) {
                    2 -> {
                        item.wednesdayWeek3StartTime = -1L
                        item.wednesdayWeek3EndTime = -1L
                        item.wednesdayWeek3BreakStartTime = 0L
                        item.wednesdayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.wednesdayWeek2StartTime = -1L
                        item.wednesdayWeek2EndTime = -1L
                        item.wednesdayWeek2BreakStartTime = 0L
                        item.wednesdayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.wednesdayStartTime = -1L
                        item.wednesdayEndTime = -1L
                        item.wednesdayBreakStartTime = 0L
                        item.wednesdayBreakEndTime = 0L
                    }
                }
                Calendar.THURSDAY -> when (week) {
                    2 -> {
                        item.thursdayWeek3StartTime = -1L
                        item.thursdayWeek3EndTime = -1L
                        item.thursdayWeek3BreakStartTime = 0L
                        item.thursdayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.thursdayWeek2StartTime = -1L
                        item.thursdayWeek2EndTime = -1L
                        item.thursdayWeek2BreakStartTime = 0L
                        item.thursdayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.thursdayStartTime = -1L
                        item.thursdayEndTime = -1L
                        item.thursdayBreakStartTime = 0L
                        item.thursdayBreakEndTime = 0L
                    }
                }
                Calendar.FRIDAY -> when (week) {
                    2 -> {
                        item.fridayWeek3StartTime = -1L
                        item.fridayWeek3EndTime = -1L
                        item.fridayWeek3BreakStartTime = 0L
                        item.fridayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.fridayWeek2StartTime = -1L
                        item.fridayWeek2EndTime = -1L
                        item.fridayWeek2BreakStartTime = 0L
                        item.fridayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.fridayStartTime = -1L
                        item.fridayEndTime = -1L
                        item.fridayBreakStartTime = 0L
                        item.fridayBreakEndTime = 0L
                    }
                }
                Calendar.SATURDAY -> when (week) {
                    2 -> {
                        item.saturdayWeek3StartTime = -1L
                        item.saturdayWeek3EndTime = -1L
                        item.saturdayWeek3BreakStartTime = 0L
                        item.saturdayWeek3BreakEndTime = 0L
                    }
                    1 -> {
                        item.saturdayWeek2StartTime = -1L
                        item.saturdayWeek2EndTime = -1L
                        item.saturdayWeek2BreakStartTime = 0L
                        item.saturdayWeek2BreakEndTime = 0L
                    }
                    else -> {
                        item.saturdayStartTime = -1L
                        item.saturdayEndTime = -1L
                        item.saturdayBreakStartTime = 0L
                        item.saturdayBreakEndTime = 0L
                    }
                }
            }

            saveSchedule(day, item)
        }
    }

    /**
     * Logs the change and shows progress on every call; each branch below ends by hiding it.
     */
    override fun saveSchedule(day: Int, item: WorkScheduleCloudItem) {
        AnalyticsManager.logWorkScheduleChanged()
        viewOps?.showProgress()

        val preferences = ApplicationPreferences.getInstance()

        // The default group's schedule is saved synchronously in preferences and marked for
        // backup, so the view is updated without waiting on the cloud.
        if (preferences.isDefaultGroup()) {
            preferences.setWorkSchedule(item)
            preferences.setShouldPostWorkScheduleBackup(true)
            RCloudFirebase.getInstance().backupWorkScheduleIfNeeded()
            viewOps?.displaySchedule(item)
            viewOps?.hideProgress()
        } else {
            // The group id is captured before the asynchronous post, so the result is cached under
            // the group the schedule belongs to even if the user switches groups in the meantime.
            val groupId = preferences.currentGroup.groupId!!
            RCloudFirebase.getInstance().postWorkSchedule(
                item,
                groupId
            ) { result ->
                if (result == true && preferences.currentGroup.groupId != groupId) {
                    // On success after a group switch, the schedule is cached under the original
                    // group but neither displayed nor reported, since the view now shows another
                    // group. Example: a save for group A finishes after a switch to B, so only
                    // cloudWorkSchedules[A] changes and B's schedule stays on screen.
                    preferences.cloudWorkSchedules[groupId] = item
                    preferences.saveCloudWorkSchedules()
                    viewOps?.hideProgress()
                } else {
                    // Reached on any result other than true, or on success while the same group is
                    // still current.
                    onSaveResult(preferences, item, this, result)
                }
            }
        }
    }

    /**
     * Changes only workScheduleType on the current item; -1 is passed as the day because the
     * change covers no single weekday.
     */
    override fun setWorkScheduleType(type: Int) {
        val item = getCurrentSchedule()
        item.workScheduleType = type
        saveSchedule(-1, item)
    }

    /**
     * The read is synchronous, so the progress indicator is shown and hidden around a single
     * display call.
     */
    override fun showCurrentSchedule() {
        viewOps?.showProgress()
        viewOps?.displaySchedule(getCurrentSchedule())
        viewOps?.hideProgress()
    }

    /**
     * The group selection is stored before the schedule is read, so showCurrentSchedule picks up
     * the new group's cached schedule.
     */
    override fun changeGroup(groupItem: MyGroupItem) {
        val preferences = ApplicationPreferences.getInstance()
        preferences.selectGroup(groupItem, null)
        //reset appointments, because current group was changed
        AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
        showCurrentSchedule()
    }

    /**
     * Releases the activity and the view; an unfinished cloud save still updates the preference
     * cache when it returns, but skips every view call.
     */
    override fun onDestroy() {
        activity = null
        viewOps = null
    }
}
