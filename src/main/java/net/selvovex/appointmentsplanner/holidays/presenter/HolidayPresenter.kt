/*
 * Backs the holiday list screen by reading holidays from ApplicationPreferences and pushing them
 * into the view's adapter, switching between progress, empty state and list. The default group
 * uses a local holiday list, and any other group uses a cloud cache keyed by group id. Edits in
 * the default group change the local list and flag a backup. In a shared group, the user's own
 * entries are rebuilt and posted through RCloudFirebase, whose result callback restarts listeners
 * or shows an error, then re-observes. The first shared-group refresh subscribes to group changes,
 * and each change re-runs loadHolidays2.
 */
package net.selvovex.appointmentsplanner.holidays.presenter

import android.app.Activity

import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.holidays.HolidaysMVP
import net.selvovex.appointmentsplanner.holidays.view.HolidayItem
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger

class HolidayPresenter(private val activity: Activity, private val view: HolidaysMVP.ViewOps) :
    HolidaysMVP.PresenterOps {

    /**
     * Makes loadHolidays2 register the cloud subscription only on this presenter's first
     * shared-group refresh; later subscriptions come from the add and remove result handlers.
     */
    private var firstLoad = true

    private fun onHolidayAdded(success: Boolean?) {}

    private fun onHolidayUpdated(success: Boolean?) {}

    /**
     * On success all cloud listeners restart, and on failure an error toast shows; either way the
     * group is observed again so the list reloads when data arrives.
     */
    private fun onHolidayAddResult(success: Boolean?) {
        if (success!!) {
            RCloudFirebase.getInstance().restartAllListeners()
        } else {
            view.showErrorToast()
        }
        observeGroupHolidays()
    }

    private fun onHolidayRemoveResult(success: Boolean?) {
        if (success!!) {
            RCloudFirebase.getInstance().restartAllListeners()
        } else {
            view.showErrorToast()
        }
        observeGroupHolidays()
    }

    /**
     * Needs the current group to have a non-null id; each delivery of that group's holidays
     * triggers a refresh.
     */
    private fun observeGroupHolidays() {
        RCloudFirebase.getInstance().loadHolidays(ApplicationPreferences.getInstance().currentGroup.groupId!!) {
            onGroupHolidaysChanged(it)
        }
    }

    /**
     * The delivered list is not read; the refresh reads the preferences cache instead, and errors
     * are logged so the callback never throws.
     */
    private fun onGroupHolidaysChanged(list: List<HolidayItem>?) {
        try {
            loadHolidays2()
        } catch (e: Throwable) {
            RLogger.logException(e)
        }

    }

    /**
     * Must run after setHolidays, since it decides from the adapter's current item count: zero
     * items show the empty state.
     */
    private fun updateEmptyState() {
        if (view.adapter.itemCount < 1) {
            view.showEmptyState(
                R.drawable.empty_state_appointment,
                activity.getString(R.string.empty_state_holidays)
            )
        } else {
            view.showList()
        }
    }

    /**
     * Besides the refresh, the group spinner appears only when the user has more than one group.
     */
    override fun loadHolidays() {
        loadHolidays2()

        val preferences = ApplicationPreferences.getInstance()
        if (preferences.groups.size > 1 && !preferences.isDefaultGroup) {
            view.showInfoButton()
            view.showSwitch(preferences.currentGroup.name, preferences.isShowAllHolidaysFromGroup)
        }

        if (preferences.groups.size > 1) {
            view.showEmailSpinner()
            view.setGroups(preferences.groups, preferences.currentGroup)
        }
    }

    override fun onGroupSelected(groupItem: MyGroupItem) {
        ApplicationPreferences.getInstance().selectGroup(groupItem, null)
        AppointmentsDBHelper.getInstance().notifyAppointmentsModified()
        loadHolidays2()
    }

    /**
     * Core refresh, called after every change; order matters because updateEmptyState reads the
     * adapter filled just before it.
     */
    fun loadHolidays2() {
        try {
            view.showProgress()
            val preferences = ApplicationPreferences.getInstance()

            if (preferences.groups.size > 1 && !preferences.isDefaultGroup) {
                view.showInfoButton()
                view.showSwitch(preferences.currentGroup.name, preferences.isShowAllHolidaysFromGroup)
            } else {
                view.hideSwitchRow()
            }

            if (preferences.isDefaultGroup) {
                view.adapter.setHolidays(preferences.holidays)
                view.dismissProgress()
                updateEmptyState()
            } else {
                // A group with no cached entry yields an empty list, so the screen shows the empty
                // state instead of failing.
                val iterable = preferences.cloudHolidays[preferences.currentGroup.groupId]
                val cloudHolidays = iterable ?: ArrayList()

                if (firstLoad) {
                    firstLoad = false
                    observeGroupHolidays()
                }

                val email = preferences.userEmail
                // When the flag is set, only entries whose createdBy equals the user's email are
                // kept, newest start first; for example, A(me), B(other), C(me) shows C and A when
                // C starts later.
                if (preferences.isShowAllHolidaysFromGroup) {
                    view.adapter.setHolidays(ArrayList(cloudHolidays.filter { it.createdBy == email }.sortedByDescending { it.startTime }))
                } else {
                    view.adapter.setHolidays(ArrayList(cloudHolidays.sortedByDescending { it.startTime }))
                }
                updateEmptyState()
                view.dismissProgress()
            }

        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "onSuccess LoadShareWork AllowedEmailPresenter")
        }

    }

    /**
     * Removes the clicked holiday. In the default group, the backup flag is set before
     * backupHolidaysIfNeeded so that call has something to post.
     */
    override fun onHolidayClick(holidayItem: HolidayItem) {
        view.showProgress()

        val preferences = ApplicationPreferences.getInstance()
        if (preferences.isDefaultGroup) {
            preferences.removeHoliday(holidayItem)
            preferences.shouldPostHolidayBackup = true
            RCloudFirebase.getInstance().backupHolidaysIfNeeded { onHolidayUpdated(it) }
            view.dismissProgress()
            loadHolidays2()
        } else {
            // The posted list holds only the user's own entries: with A(me), B(other) and C(me)
            // shown, clicking C posts [A].
            val list = view.adapter.holidays.filter { it.createdBy == preferences.userEmail} .toMutableList()
            list.remove(holidayItem)
            RCloudFirebase.getInstance().postHolidays(list) { onHolidayRemoveResult(it) }
        }
    }

    override fun onHolidayDelete(holidayItem: HolidayItem) {
        view.showEditDialog(holidayItem)
    }

    /**
     * Returns false without saving when a holiday with the same start and end already exists, and
     * true otherwise; item is the one being edited, or null for a new one.
     */
    override fun saveHoliday(item: HolidayItem?, description: String, startTime: Long, endTime: Long): Boolean {
        view.showProgress()
        AnalyticsManager.logHolidayAdded()

        val preferences = ApplicationPreferences.getInstance()
        val email = preferences.userEmail
        val item1 = HolidayItem(email, startTime, endTime, description)
        // False only when editing without changing dates: editing 100–200 to 100–200 with a new
        // description still saves, while a new 100–200 beside an existing one is rejected.
        val differs = item == null || item.startTime != startTime || item.endTime != endTime
        if (preferences.isDefaultGroup) {
            val existingHoliday = view.adapter.holidays.firstOrNull { it.startTime == startTime && it.endTime == endTime }
            if (existingHoliday != null && differs) {
                view.dismissProgress()
                return false
            }
            // Runs whenever the duplicate check passes: the edited item, if any, is replaced by
            // the new one in the local list.
            preferences.replaceHoliday(item, item1)
            preferences.shouldPostHolidayBackup = true
            RCloudFirebase.getInstance().backupHolidaysIfNeeded { onHolidayAdded(it) }
            view.dismissProgress()
            loadHolidays2()
        } else {
            // In a shared group, duplicates are checked only among the user's own entries, since
            // other members' holidays may share dates.
            val existingHoliday = view.adapter.holidays.firstOrNull { it.createdBy == email && it.startTime == startTime && it.endTime == endTime }
            if (existingHoliday != null && differs) {
                view.dismissProgress()
                return false
            }
            // The edited item is dropped by equality and the new one is appended; the whole
            // own-list is posted and its result goes to onHolidayAddResult.
            val list = view.adapter.holidays.filter { it.createdBy == email}.filter { it != item }.toMutableList()
            list.add(item1)
            RCloudFirebase.getInstance().postHolidays(list) { onHolidayAddResult(it) }
        }
        return true
    }

    /**
     * Persists the flag before refreshing so loadHolidays2 filters with the new value.
     */
    override fun setShowOnCalendar(checked: Boolean) {
        ApplicationPreferences.getInstance().setShowAllHolidaysFromGroup(checked)
        loadHolidays2()
        view.resetView()
    }

    override fun onAddClicked() {
        view.showNewHolidayDialog()
    }
}
