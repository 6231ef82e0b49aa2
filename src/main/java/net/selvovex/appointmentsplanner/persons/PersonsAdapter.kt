/*
 * Shows a searchable list of persons, each paired with their appointments, as cards that expand to
 * show one row per appointment along with call, SMS, share, export, add and delete actions.
 * refreshList rebuilds the data on a background coroutine: it asks NewAppointmentsManager for the
 * filtered persons and each person's appointments, sorts them, and swaps the result into pairs on
 * the main thread, where updateCountsText updates the totals and notifies the RecyclerView. The
 * loading and refreshPending flags merge refresh requests that overlap, so at most one build runs
 * and one more follows it. The adapter registers itself with AppointmentsDBHelper when it is
 * created, and unregister removes it again; data-change callbacks trigger a refresh. PersonHolder
 * binds each card collapsed and builds the appointment rows only when the card is expanded.
 */
package net.selvovex.appointmentsplanner.persons

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.appointments.view.NewAppointmentActivity
import net.selvovex.appointmentsplanner.datastore.AppointmentsDBHelper
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * The activity is used for UI-thread posts, progress display, dialogs, intents and export, and
 * counts_text_view receives the summary written by updateCountsText.
 */
internal class PersonsAdapter(personsActivity: PersonsActivity, counts_text_view: TextView) : RecyclerView.Adapter<PersonsAdapter.PersonHolder>(), IAppointmentsCallBack {

    private val activity: PersonsActivity = personsActivity
    private val countsTextView: TextView = counts_text_view
    /**
     * Each pair holds a person and that person's appointments. Only the runOnUiThread block in
     * refreshList replaces the contents, so the RecyclerView reads the list on the main thread
     * alone.
     */
    private val pairs: MutableList<PersonsPair> = ArrayList()
    /**
     * Read once at construction, so a later preference change reaches bound rows only through a
     * new adapter.
     */
    private val showPrices: Boolean = ApplicationPreferences.getInstance().isShowPriceField
    private val showStatus: Boolean = ApplicationPreferences.getInstance().isShowStatusField
    /**
     * True only when there are multiple groups and all clients are shown. setShowDetails changes
     * it without notifying, so rows pick up the new value the next time they are bound.
     */
    private var showDetails: Boolean = (ApplicationPreferences.getInstance().hasMultipleGroups()
            && ApplicationPreferences.getInstance().isShowAllClients)
    /**
     * True while a batch of appointments is handed to the manager from the delete dialog.
     * onAppointmentAdded skips refreshes during that time, and onDeleteFinished clears the flag.
     */
    private var deleting = false
    /**
     * loading marks a build in progress. refreshPending records that another refresh was asked for
     * meanwhile, and updateCountsText runs that refresh once the current result is shown.
     */
    private var loading = false
    private var refreshPending = false
    /**
     * Passed unchanged to filterPersons on every refresh. setFilterText is the only method that
     * changes it.
     */
    private var filterText: String? = null

    val filterText1: String?
        get() = filterText

    /**
     * Each appointments-callback event below simply rebuilds the whole list rather than patching
     * single rows.
     */
    override fun onLoadStarted() {
        refreshList()
    }

    override fun onLoadFinished() {
        refreshList()
    }

    @SuppressLint("StaticFieldLeak")
    override fun onAppointmentsLoaded(appointment: List<Appointment>) {
        refreshList()
    }

    /**
     * refreshList only launches a coroutine, so the first build finishes after construction,
     * possibly after the callback is registered on the next line.
     */
    init {
        refreshList()
        AppointmentsDBHelper.getInstance().addCallBack(this)
    }

    override fun onBindViewHolder(holder: PersonHolder, i: Int) {
        // The bounds check drops binds for positions that are outside the current pairs.
        if (i in 0..(pairs.size - 1)) {
            holder.bind(pairs[i], i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): PersonHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return PersonHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_person_card, parent, false))
    }

    @SuppressLint("StaticFieldLeak")
    override fun onAppointmentAdded(appointment: Appointment) {
        // A delete batch may raise add events, and skipping them avoids a refresh for each one;
        // onDeleteFinished refreshes once at the end.
        if (!deleting) refreshList()
    }

    @SuppressLint("StaticFieldLeak")
    fun refreshList(showProgress: Boolean? = true) {
        // The coroutine is not bound to the activity's lifecycle, so the UI posts below check
        // isDestroyed first.
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                try {
                    // A quick check without the lock, repeated inside synchronized so that only
                    // one caller sets loading. Example: if a second call arrives while the first
                    // is building, it only sets refreshPending, and the first call's
                    // updateCountsText starts exactly one more pass.
                    if (loading) {
                        refreshPending = true
                        return@withContext
                    }

                    synchronized(this@PersonsAdapter) {
                        if (loading) {
                            refreshPending = true
                            return@withContext
                        }

                        loading = true
                        refreshPending = false

                        // show the global loading progress bar
                        if (showProgress == true) activity?.runOnUiThread { activity.showLoadingProgress() }
                        // The rows are built in a separate list here and swapped into pairs on the
                        // main thread, so the RecyclerView never reads a half-built list.
                        val newPairs: MutableList<PersonsPair> = ArrayList()

                        val manager = NewAppointmentsManager.getOrCreateInstance()
                        // A null result from the manager is treated as no persons, which produces
                        // an empty list and a zero person count.
                        var persons = manager.filterPersons(filterText) ?: ArrayList()
                        val listAll = manager.getAppointmentsWithFilter() ?: arrayListOf()
                        // The total of all appointments that pass the manager's filter, not a sum
                        // over the persons listed, so the two counts shown can come from different
                        // selections.
                        val countAppointment = listAll.size.toString()
                        if (Utils.isNotEmpty(persons)) {
                            for (person in persons) {
                                // Each person's appointment list is fetched separately, so the
                                // build makes one manager call per person.
                                newPairs.add(PersonsPair(person, manager.getAppointmentsForPerson(person, person?.group)))
                            }
                        }
                        // Sorted with the person type's own compareTo, so row order follows that
                        // comparison and not the order the manager returned.
                        newPairs.sortWith(Comparator { o1, o2 -> o1.first.compareTo(o2.first) })
                        // loading is reset before the UI post, so a refresh requested after this
                        // point starts a new pass rather than being deferred. If an exception is
                        // thrown above, the catch below resets loading and hides the progress bar.
                        loading = false
                        // update the UI on the main thread: refresh adapter and the loading progress bar
                        if (activity?.isDestroyed != true) activity?.runOnUiThread {
                            // The swap and the notify inside updateCountsText run together on the
                            // main thread, so the adapter never reports a size that differs from
                            // pairs.
                            pairs.clear()
                            pairs.addAll(newPairs)
                            updateCountsText(countAppointment)
                        }
                    }
                } catch (ex: Throwable) {
                    // background errors are ignored
                    loading = false
                    // Only the progress bar is hidden; pairs keeps its previous contents, so the
                    // list stays as it was before the failed build.
                    if (!activity.isDestroyed) activity.runOnUiThread { activity.hideProgressBar() }
                }
            }
        }
    }

    override fun onAppointmentUpdated(appointment: Appointment) {
        refreshList()
    }

    /**
     * Counterpart of the addCallBack in init; the owner calls it when the list is no longer shown.
     */
    fun unregister() {
        AppointmentsDBHelper.getInstance().removeCallBack(this)
    }

    override fun onAppointmentRemoved(appointment: Appointment) {
        refreshList()
    }

    /**
     * The new filter takes effect on the next build, which runs without the progress bar.
     */
    fun setFilterText(filterText: String?) {
        this.filterText = filterText
        refreshList(false)
    }

    fun setShowDetails(showDetails: Boolean) {
        this.showDetails = showDetails
    }

    /**
     * Reports the size of the list the RecyclerView is currently showing, which changes only on
     * the main thread.
     */
    override fun getItemCount(): Int {
        var size = 0
        try {
            size = pairs.size
        } catch (ex: Exception) {
        }
        return size
    }

    /**
     * Views are looked up once per holder. Recycled holders are reset to collapsed in bind, so no
     * expanded state carries over to another person.
     */
    inner class PersonHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.person_name)
        private val numberView: TextView = itemView.findViewById(R.id.person_number)
        private val countView: TextView = itemView.findViewById(R.id.count)
        private val summaryView: TextView = itemView.findViewById(R.id.appointments_summary)
        private val addressView: TextView = itemView.findViewById(R.id.person_address)
        private val appointmentsContainer: LinearLayout = itemView.findViewById(R.id.appointments_container)
        private val phoneRow: View = itemView.findViewById(R.id.phone_row)
        private val emailRow: View = itemView.findViewById(R.id.email_row)
        private val expandedPanel: View = itemView.findViewById(R.id.expanded_panel)
        private val detailsRow: View = itemView.findViewById(R.id.details_row)
        private val balanceText: TextView = itemView.findViewById(R.id.balance_text)
        private val collapsedPanel: View = itemView.findViewById(R.id.collapsed_panel)
        private val expandButton: AppCompatImageView = itemView.findViewById(R.id.expand_button)

        /**
         * The new appointment is prefilled from the row's visible text, which holds the masked
         * name, number and address. It is sent with type 2, while onAppointmentClick opens an
         * existing appointment with type 1.
         */
        private fun openNewAppointment() {
            if (ApplicationPreferences.getInstance().canAddAppointments()) {
                val intent = Intent(activity, NewAppointmentActivity::class.java)
                val appointment = Appointment.getLastAppointment2()
                appointment.number = numberView.text.toString()
                appointment.title = nameView.text.toString()
                appointment.address = addressView.text.toString()
                intent.putExtra("APPOINTMENT", appointment)
                intent.putExtra("type", 2)
                activity.startActivity(intent)
            } else {
                InfoDialog.showMessage(activity, activity.getString(R.string.dialog_upgrade_to_premium_text))
            }
        }

        private fun sharePerson() {
            try {
                // adapterPosition can be NO_POSITION, or out of range after a refresh, while the
                // row is being rebound, so the person is looked up only when the position is still
                // valid.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= pairs.size) return
                val pair = pairs[pos]
                Utils.shareText(activity, buildShareText(pair))
            } catch (ex: Throwable) {
                RLogger.logExceptionWithMessage(ex, "Exception in share in TabPersonsAdapter")
            }
        }

        /**
         * Uses masked fields and includes descriptions. If the person has no appointments, the
         * text ends right after the appointments heading.
         */
        private fun buildShareText(pair: PersonsPair): String {
            return activity.getString(R.string.name) + " " + pair.first.maskedName + "\n" +
                    activity.getString(R.string.number) + " " + pair.first.maskedNumber + "\n" +
                    activity.getString(R.string.appointments) + "\n" +
                    (buildAppointmentsText(pair, true) ?: "")
        }

        /**
         * The expanded state is read from appointmentsContainer's visibility, with GONE meaning
         * collapsed. The action listeners are set again on each expand so they capture this pair
         * rather than the one a recycled holder last showed.
         */
        private fun toggleExpanded(pair: PersonsPair) {
            if (appointmentsContainer.visibility == View.GONE) {
                // currently collapsed, open full panel
                collapsedPanel.visibility = View.GONE
                appointmentsContainer.visibility = View.VISIBLE
                expandedPanel.visibility = View.VISIBLE
                // wire action buttons
                expandedPanel.findViewById<View>(R.id.action_add).setOnClickListener { openNewAppointment() }
                expandedPanel.findViewById<View>(R.id.action_delete_appointments).setOnClickListener { onDeleteAppointmentsClick() }
                expandedPanel.findViewById<View>(R.id.action_call).setOnClickListener { Utils.dialNumber(activity, pair.first.maskedNumber) }
                expandedPanel.findViewById<View>(R.id.action_sms).setOnClickListener { Utils.sendSmsIntent(activity, pair.first.maskedNumber, "") }
                expandedPanel.findViewById<View>(R.id.action_share).setOnClickListener { sharePerson() }
                expandedPanel.findViewById<View>(R.id.action_export).setOnClickListener {
                    try {
                        activity.exportPersonAppointments(pair.first)
                    } catch (ex: Throwable) {
                        RLogger.logException(ex)
                    }
                }

                // populate appointments container
                removeExtraAppointmentViews()

                // Example: with 3 appointments, rows 0 and 2 get an invisible left_space; with a
                // single appointment, row 0 is both first and last.
                val lastIndex = pair.second.size - 1

                for (i in pair.second.indices) {
                    val appointment = pair.second[i]
                    // Inflated with no parent, so the layout params are supplied on addView below.
                    val itemView = activity.layoutInflater.inflate(R.layout.row_appointment_card, null, false)

                    // Numbered from 1, matching the numbering in buildAppointmentsText.
                    itemView.findViewById<TextView>(R.id.appointment_number).text = "${i + 1}."

                    itemView.findViewById<TextView>(R.id.time).text = Utils.formatDateTime(appointment.startTime)

                    if (i == 0 || i == lastIndex) {
                        itemView.findViewById<View>(R.id.left_space).visibility = View.INVISIBLE
                    }

                    // status
                    if (showStatus) {
                        itemView.findViewById<View>(R.id.second_row_additional_container).visibility = View.VISIBLE
                        val statusView = itemView.findViewById<TextView>(R.id.status)
                        statusView.visibility = View.VISIBLE
                        statusView.text = ApplicationPreferences.getInstance().getStatusText(appointment.status, activity)
                        val status = appointment.status
                        val statusMissedAppointment = Appointment.STATUS_MISSED_APPOINTMENT
                        // Only the missed status gets the red text color; other statuses keep the
                        // layout's color.
                        if (status != null && status == statusMissedAppointment) {
                            statusView.setTextColor(Color.parseColor("#F44336"))
                        }
                    }
                    // price
                    if (showPrices) {
                        itemView.findViewById<View>(R.id.price_container).visibility = View.VISIBLE
                        val priceView = itemView.findViewById<TextView>(R.id.price)
                        priceView.visibility = View.VISIBLE
                        // Shown as currency followed by the price text the appointment returns.
                        priceView.text = "${appointment.currency} ${appointment.getPriceConfidentialAware()}"
                    }
                    // description
                    val description = appointment.description
                    // The note block stays hidden for a null or empty description.
                    if (description != null && description.isNotEmpty()) {
                        itemView.findViewById<View>(R.id.note_container).visibility = View.VISIBLE
                        val noteView = itemView.findViewById<TextView>(R.id.note)
                        noteView.visibility = View.VISIBLE
                        noteView.text = appointment.getDescriptionConfidentialAware()
                    }

                    itemView.setOnClickListener { onAppointmentClick(appointment) }

                    appointmentsContainer.addView(itemView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }

                // The button icon switches with the state, and the collapse branch below switches
                // it back.
                expandButton.setImageResource(R.drawable.ic_expand_more_black_36dp)
            } else {
                // collapse
                expandedPanel.visibility = View.GONE
                appointmentsContainer.visibility = View.GONE
                collapsedPanel.visibility = View.VISIBLE
                expandButton.setImageResource(R.drawable.ic_expand_less_black_36dp)
            }
        }

        /**
         * Keeps the first child of the container and removes the appointment rows added after it.
         * Example: with 4 children, 3 views are removed starting at index 1; with 0 or 1 child
         * nothing changes.
         */
        private fun removeExtraAppointmentViews() {
            val childViewCount = appointmentsContainer.childCount
            if (childViewCount > 1) {
                appointmentsContainer.removeViews(1, childViewCount - 1)
            }
        }

        /**
         * Every bind resets the card to collapsed and clears old appointment rows, because holders
         * are reused for other persons.
         */
        fun bind(personsPair: PersonsPair, position: Int) {
            nameView.text = personsPair.first.maskedName
            numberView.text = personsPair.first.maskedNumber
            countView.text = personsPair.second.size.toString()
            // Visibility is decided from the unmasked number, while the text shown is the masked
            // one; the email row does the same with the address.
            phoneRow.visibility = if (Utils.isBlank(personsPair.first.number)) View.GONE else View.VISIBLE
            summaryView.text = buildAppointmentsText(personsPair, includeDescription = false)

            emailRow.visibility =
                    if (Utils.isBlank(personsPair.first.address)) View.GONE else View.VISIBLE
            addressView.text = personsPair.first.maskedAddress
            detailsRow.visibility =
                    if (showDetails) View.VISIBLE else View.GONE
            // Shows the name of the person's group in balanceText.
            balanceText.text = ApplicationPreferences.getInstance().getGroupName(personsPair.first.group)

            removeExtraAppointmentViews()

            // expand toggles
            expandButton.setOnClickListener { onExpandClick(personsPair) }
            itemView.setOnClickListener { onHeaderClick(personsPair) }

            // default collapsed state
            appointmentsContainer.visibility = View.GONE
            expandedPanel.visibility = View.GONE
            collapsedPanel.visibility = View.VISIBLE
            expandButton.setImageResource(R.drawable.ic_expand_less_black_36dp)
        }

        private fun onExpandClick(pair: PersonsPair) {
            toggleExpanded(pair)
        }

        private fun onHeaderClick(pair: PersonsPair) {
            toggleExpanded(pair)
        }

        private fun confirmDeleteAppointments() {
            try {
                // The permission check is made with null, without naming a specific appointment.
                if (ApplicationPreferences.getInstance().canDeleteAppointment(null)) {
                    val currentPairPos = adapterPosition
                    if (currentPairPos == RecyclerView.NO_POSITION || currentPairPos < 0 || currentPairPos >= pairs.size) return

                    val currentPair = pairs[currentPairPos]
                    val selectedAppointments = currentPair.second
                    // With no appointments, the person is only passed to deletePerson and the list
                    // refreshed, with no confirmation dialog.
                    if (selectedAppointments.isEmpty()) {
                        val manager = NewAppointmentsManager.getOrCreateInstance()
                        manager.deletePerson(currentPair.first)

                        refreshList()
                    } else {
                        YesNoDialog.showMessage(activity, activity.getString(R.string.dialog_delete_appointments_title)) {
                            // deleting is set before the batch starts, so add events raised by it
                            // do not trigger a refresh for each one.
                            deleting = true
                            activity.showLoadingProgress()
                            val manager = NewAppointmentsManager.getOrCreateInstance()
                            // The person's whole appointment list is handed over, and
                            // onDeleteFinished receives an error message or null when the batch
                            // completes.
                            manager.saveAppointmentsSequentially(selectedAppointments) { errorMessage -> onDeleteFinished(errorMessage) }
                        }
                    }
                } else {
                    InfoDialog.showMessage(activity, activity.getString(R.string.dialog_upgrade_to_premium_delete_text))
                }
            } catch (ex: Throwable) {
                RLogger.logExceptionWithMessage(ex, "Exception in menu_delete_persons_appointments in TabPersonsAdapter")
            }
        }

        @SuppressLint("StaticFieldLeak")
        private fun onDeleteFinished(errorMessage: String?) {
            // The result and the refresh are handled only while the activity is alive. The toast
            // is posted to the UI thread, while the refresh starts its own coroutine.
            if (!activity.isDestroyed) {
                activity.runOnUiThread { showDeleteResult(errorMessage) }
                refreshList(false)
                deleting = false
            }
        }

        private fun showDeleteResult(message: String?) {
            // A null message means no error and shows nothing.
            if (message != null) activity.showToast(message)
        }

        private fun onDeleteAppointmentsClick() {
            confirmDeleteAppointments()
        }

        private fun onAppointmentClick(appointment: Appointment) {
            val intent = Intent(activity, NewAppointmentActivity::class.java)
            intent.putExtra("APPOINTMENT", appointment)
            intent.putExtra("type", 1)
            activity.startActivity(intent)
        }

    }

    /**
     * Returns null for a null or empty list; bind then shows an empty summary and buildShareText
     * adds nothing.
     */
    private fun buildAppointmentsText(pair: PersonsPair, includeDescription: Boolean): String? {
        val list = pair.second ?: return null
        if (!Utils.isNotEmpty(list)) return null
        val listSize = list.size
        val text = StringBuilder()
        for (i in 0 until listSize) {
            // Example: two appointments give "1. date hour" and "2. date hour" on separate lines.
            // When descriptions are included, each non-blank one follows on an indented line.
            text.append(i + 1).append(". ").append(Utils.formatDate(list[i].startTime)).append(" ").append(Utils.formatHour(list[i].startTime)) // number
            // description
            if (includeDescription && !Utils.isBlank(list[i].description)) {
                text.append("\n    ").append(list[i].description)
            }
            // spacing
            text.append(if (i == listSize - 1) "" else "\n")
        }
        return text.toString()
    }

    /**
     * Runs on the main thread right after the swap. It fills the summary string with the person
     * count and the appointment count, then rebinds every row.
     */
    private fun updateCountsText(countAppointment: String) {
        try {
            countsTextView.text = MainApplication.applicationContext?.getString(R.string.count_all_count, pairs.size.toString(), countAppointment)
            notifyDataSetChanged()
            // ensure global loading progress is hidden after adapter updates the UI
            activity?.hideProgressBar()
            // if a refresh was requested while we were loading, run it now (once adapter updated)
            if (refreshPending) {
                refreshList(false)
            }
        } catch (ex: Throwable) {
            activity?.hideProgressBar()
            if (refreshPending) {
                refreshList(false)
            }
        }
    }
}
