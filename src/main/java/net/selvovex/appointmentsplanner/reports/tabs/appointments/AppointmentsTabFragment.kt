/*
 * Shows the appointments in a chosen date range as a list whose rows can be multi-selected. It
 * lets the user export the whole list to a file, or share, delete or copy the selected rows to
 * another group. setupViews wires everything once the view is inflated: result listeners for the
 * two date pickers and the export dialog, a SelectionTracker that shows or hides the activity's
 * selection toolbar, and a default range of the current month that is pushed into the adapter. An
 * export flows from the dialog result to exportAppointments and then writeExport, which builds the
 * body on a background thread, writes it to a private "exports" directory, copies it into
 * Downloads and then refreshes the host activity's tabs. The timestamps and view fields are shared
 * by all these steps, and releaseViews nulls the adapter and list, so the !! uses only hold
 * between setupViews and onDestroyView.
 */
package net.selvovex.appointmentsplanner.reports.tabs.appointments

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PdfConverter
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Calendar

import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.customViews.WrapContentLinearLayoutManager
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.dialogs.ExportAppointmentsDialog
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.dialogs.RDatePickerDialog
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.dialogs.RadioItemsDialog
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.reports.AppointmentsTabSpaceDecoration
import net.selvovex.appointmentsplanner.reports.ReportsActivity
import net.selvovex.appointmentsplanner.reports.tabs.exports.StateVO
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.removeDiacritics

/**
 * Each key pairs a dialog's show call with the listener registered for it in setupViews, so both
 * sides must use the same constant for the result to arrive.
 */
private const val DATE_PICKER_START_REQUEST_KEY = "date_picker_start_date"
private const val DATE_PICKER_END_REQUEST_KEY = "date_picker_end_date"
private const val EXPORT_REQUEST_KEY = "export_appointments_fragment"

/**
 * Implements the date picker callback through onDateChanged, and the click listener through
 * onClick, which is attached only to the export button.
 */
class AppointmentsTabFragment : Fragment(),
    RDatePickerDialog.IDatePickerCallBack, View.OnClickListener {

    /**
     * Range bounds in epoch milliseconds; they stay 0 only until setupViews sets them to the
     * current month, and afterwards change only through the date picker results.
     */
    private var startTimestamp = 0L
    private var endTimestamp = 0L

    /**
     * Filled in setupViews; startDate and endDate are used with !!, so updateStartDateText,
     * updateEndDateText and openExportDialog require setupViews to have run.
     */
    private var startDate: TextView? = null
    private var endDate: TextView? = null
    private var headerText: TextView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * The selection bar and its count label live in the host activity's layout, not in this
     * fragment's view, which is why setupViews finds them through requireActivity.
     */
    private var selectionBar: View? = null
    private var selectionCountText: TextView? = null

    /**
     * Holds the rows for the current range and the selected appointments; releaseViews sets it to
     * null, after which the key provider, the date clicks, onDateChanged and onClick would hit
     * their !! dereference.
     */
    private var tabAppointmentsAdapter: TabAppointmentsAdapter? = null
    /**
     * Keys are the adapter's Long item ids; stays null until setupViews builds the tracker, so
     * every use goes through ?.
     */
    private var selectionTracker: SelectionTracker<Long>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to container, because the fragment manager attaches the
        // returned view; setupViews runs on it before it is returned.
        return inflater.inflate(
            R.layout.fragment_appointments_tab,
            container,
            false
        ).also { setupViews(it) }
    }

    /**
     * Order matters: the adapter is created before the RecyclerView block that reads it, the date
     * labels are found before the first updateStartDateText and updateEndDateText calls, and the
     * default range is computed last so onDateChanged hands it to a ready adapter.
     */
    private fun setupViews(view: View) {
        // register the fragment listeners
        parentFragmentManager.setFragmentResultListener(DATE_PICKER_START_REQUEST_KEY, this) { _, result ->
            val timestamp = RDatePickerDialog.getDateResult(result).timestamp
            // A picked start date replaces the range start, relabels it, sends both bounds to the
            // adapter and clears the selection, so no selection carries over from the previous
            // range.
            startTimestamp = timestamp
            updateStartDateText()
            onDateChanged(timestamp)
            selectionTracker?.clearSelection()
        }
        parentFragmentManager.setFragmentResultListener(DATE_PICKER_END_REQUEST_KEY, this) { _, result ->
            val timestamp = RDatePickerDialog.getDateResult(result).timestamp
            endTimestamp = timestamp
            updateEndDateText()
            onDateChanged(timestamp)
            selectionTracker?.clearSelection()
        }
        // An empty filename or extension, which is also the default when the key is absent, skips
        // the export; a missing field list becomes empty, which leaves every field unselected in
        // exportAppointments.
        parentFragmentManager.setFragmentResultListener(EXPORT_REQUEST_KEY, this) { _, result ->
            val filename = result.getString("result_filename", "")
            val extension = result.getString("result_extension", "")
            val title = result.getString("result_header", "")
            val selectedFields = result.getStringArrayList("result_selected_fields") ?: arrayListOf()
            if (filename.isNotEmpty() && extension.isNotEmpty()) {
                exportAppointments(filename, extension, title, selectedFields)
            }
        }

        // This fragment is the OnClickListener only for the export button, so onClick needs no
        // view id check.
        view.findViewById<View>(R.id.export_details_button).setOnClickListener(this)

        headerText = view.findViewById(R.id.text_header)
        selectionBar = requireActivity().findViewById(R.id.selection_toolbar)
        // Each toolbar button routes to its own handler through a method reference; a button
        // absent from the layout simply gets no listener because of the ?. chain.
        selectionBar?.findViewById<View>(R.id.action_mode_bar_delete)?.setOnClickListener(this::onDeleteClicked)
        selectionBar?.findViewById<View>(R.id.action_mode_bar_share)?.setOnClickListener(this::onShareClicked)
        selectionBar?.findViewById<View>(R.id.action_mode_bar_more)?.setOnClickListener(this::showMoreMenu)
        selectionBar?.findViewById<View>(R.id.action_mode_bar_cancel)?.setOnClickListener(this::onClearSelectionClicked)
        selectionCountText = requireActivity().findViewById(R.id.selected_count_text)

        // The adapter is created here, before the RecyclerView block below, because the key
        // provider and the recycler both read it.
        tabAppointmentsAdapter =
            TabAppointmentsAdapter(this.activity, headerText)
        recyclerView =
            view.findViewById<RecyclerView>(R.id.items).also { recycler ->
                recycler.layoutManager = WrapContentLinearLayoutManager(context)
                recycler.adapter = tabAppointmentsAdapter

                // SCOPE_MAPPED lets the tracker address every item, not only the bound ones.
                // getKey returns the adapter's stable id for a position. getPosition can resolve
                // only keys whose view holder is currently attached and returns NO_POSITION for
                // the others.
                val itemKeyProvider = object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
                    override fun getKey(position: Int): Long? {
                        return tabAppointmentsAdapter!!.getItemId(position)
                    }

                    override fun getPosition(key: Long): Int {
                        val viewHolder = recyclerView?.findViewHolderForItemId(key)
                        // adapterPosition may itself be NO_POSITION for a holder that is waiting
                        // for layout, which gives the same result as a missing holder.
                        return viewHolder?.adapterPosition ?: RecyclerView.NO_POSITION
                    }
                }

                val detailsLookup: ItemDetailsLookup<Long> = AppointmentsDetailsLookup(recycler)

                // Long storage matches the Long key type of the provider and tracker.
                val storageStrategy = StorageStrategy.createLongStorage()
                // "mySelection" is the tracker's selection id; createSelectAnything allows any
                // item and any number of items to be selected.
                val tracker = SelectionTracker.Builder(
                    "mySelection",
                    recycler,
                    itemKeyProvider,
                    detailsLookup,
                    storageStrategy
                ).withSelectionPredicate(
                        SelectionPredicates.createSelectAnything()
                ).build()

                selectionTracker = tracker
                tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
                    override fun onSelectionChanged() {
                        super.onSelectionChanged()
                        // While anything is selected the toolbar is shown with the count. When the
                        // selection empties, the toolbar is hidden, every row is rebound through
                        // notifyDataSetChanged and the adapter's listener is registered again.
                        if (selectionTracker?.hasSelection() == true) {
                            // bringToFront draws the toolbar above its sibling views in the same
                            // parent.
                            selectionBar?.bringToFront()
                            selectionCountText?.apply {
                                val selectedCount = selectionTracker?.selection?.size() ?: 0
                                // The Int count becomes the label text, for example 3 selected
                                // rows show "3".
                                text = "" +  selectedCount
                            }
                            selectionBar?.visibility = View.VISIBLE
                            // The size is also 1 when a selection shrinks from 2 to 1, so
                            // unregisterListener can run more than once before the selection
                            // empties.
                            if (selectionTracker?.selection?.size() == 1) {
                                tabAppointmentsAdapter?.unregisterListener()
                            }
                        } else {
                            selectionBar?.visibility = View.GONE
                            tabAppointmentsAdapter?.notifyDataSetChanged()
                            tabAppointmentsAdapter?.registerListener()
                        }
                    }

                    override fun onSelectionRefresh() {
                        super.onSelectionRefresh()
                    }

                    override fun onItemStateChanged(key: Long, selected: Boolean) {
                        super.onItemStateChanged(key, selected)
                    }
                })
                // The tracker is handed to the adapter only after the observer above is attached.
                tabAppointmentsAdapter?.setSelectionTracker(selectionTracker)

                // The dimensions come back as float pixels and toInt truncates them, for example
                // 24.75 becomes 24.
                val horizontalSpace =
                    resources.getDimension(R.dimen.view_larger_margin).toInt()
                val verticalSpace = resources.getDimension(R.dimen.view_margin).toInt()
                recycler.addItemDecoration(
                    AppointmentsTabSpaceDecoration(
                        horizontalSpace,
                        verticalSpace
                    )
                )
            }

        // Opens the start picker preloaded with the current start and calls reloadAppointments at
        // once; the chosen date arrives later through the DATE_PICKER_START_REQUEST_KEY listener.
        view.findViewById<View>(R.id.layout_start_date).also { startDate ->
            startDate?.setOnClickListener {
                RDatePickerDialog.show(
                    requireActivity().supportFragmentManager,
                    DATE_PICKER_START_REQUEST_KEY,
                    startTimestamp
                )
                tabAppointmentsAdapter!!.reloadAppointments()
            }
        }
        this.startDate = view.findViewById(R.id.start_date)
        // Same flow as the start date, using the end key and endTimestamp.
        view.findViewById<View>(R.id.layout_end_date).also { endDate ->
            endDate?.setOnClickListener {
                RDatePickerDialog.show(
                    requireActivity().supportFragmentManager,
                    DATE_PICKER_END_REQUEST_KEY,
                    endTimestamp
                )
                tabAppointmentsAdapter!!.reloadAppointments()
            }
        }
        this.endDate = view.findViewById(R.id.end_date)

        // The default range is the current month. The start is now with the day set to 1, and the
        // end is now with the day set to the month's last day, both keeping the current time of
        // day. For example, at 14:30 on the 17th of a 30-day month, the range runs from the 1st at
        // 14:30 to the 30th at 14:30. Resetting timeInMillis before the end computation keeps it
        // independent of the start.
        Calendar.getInstance()
            .also { calendar ->
                calendar.timeInMillis = System.currentTimeMillis()
                calendar[Calendar.DAY_OF_MONTH] = 1
                startTimestamp = calendar.timeInMillis
                calendar.timeInMillis = System.currentTimeMillis()
                calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                endTimestamp = calendar.timeInMillis
            }
        updateStartDateText()
        updateEndDateText()
        // onDateChanged ignores its argument and reads both timestamp fields, so the value passed
        // here has no effect on the result.
        onDateChanged(R.string.field_date.toLong())
    }

    /**
     * Like the other toolbar handlers, it takes the clicked view only to match
     * setOnClickListener's signature.
     */
    private fun onDeleteClicked(view: View) {
        confirmDelete()
    }

    /**
     * Shares the selected appointments as plain text with an empty header. The field map holds
     * only the names in the preferences' selectedFields, each mapped to true.
     */
    private fun onShareClicked(view: View) {
        val appointmentsToShare =
            tabAppointmentsAdapter?.selectedAppointments ?: ArrayList()
        Utils.shareText(
            requireActivity(),
            Utils.Exporter.exportAppointmentsText(
                requireActivity(),
                appointmentsToShare,
                "",
                ApplicationPreferences.getInstance().selectedFields.associateWith { true }
            )
        )
    }

    /**
     * The copy-to-group item is hidden whenever hasMultipleGroups returns false; every other item
     * stays as inflated.
     */
    private fun showMoreMenu(view: View) {

        val popupMenu = PopupMenu(requireActivity(), view).apply {
            inflate(R.menu.fragment_appointment_bottom_action_bar)

            val applicationPreferences = ApplicationPreferences.getInstance()
            if (!applicationPreferences.hasMultipleGroups()) {
                menu.findItem(R.id.action_copy_to_group).isVisible = false
            }
        }

        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_copy_to_group -> {
                    // Copies the selected rows and then finishes the activity whatever onDone
                    // reports. requireActivity throws when the fragment is detached, and the catch
                    // ignores that case.
                    showCopyToGroupDialog(requireActivity(), tabAppointmentsAdapter?.selectedAppointments ?: ArrayList()) { _ ->
                        try {
                            requireActivity().finish()
                        } catch (t: Throwable) {
                        }
                    }
                }
                R.id.action_select_all -> {
                    // Select all is capped at 200 keys, from 0 until min(200, itemCount). For
                    // example, 350 items select keys 0 to 199, 12 items select 0 to 11, and an
                    // empty list selects nothing.
                    val all = 200L
                    val keys = 0L until all.coerceAtMost(tabAppointmentsAdapter!!.itemCount.toLong())
                    selectionTracker?.setItemsSelected(keys, true)
                }
                R.id.action_clear_selection -> {
                    selectionTracker?.clearSelection()
                }
            }
            false
        }
        popupMenu.show()
    }

    private fun onClearSelectionClicked(view: View) {
        selectionTracker?.clearSelection()
    }

    /**
     * Returns true only when it actually cleared an active selection, so a caller can tell whether
     * the event was used here.
     */
    fun clearSelectionIfActive(): Boolean {
        if (selectionTracker != null && selectionTracker!!.hasSelection()) {
            selectionTracker?.clearSelection()
            return true
        }
        return false
    }

    /**
     * The confirmation text shows the tracker's selection size as its format argument;
     * deleteSelected runs only if the user confirms.
     */
    private fun confirmDelete() {
        val selectedCount = selectionTracker?.selection?.size() ?: 0
        YesNoDialog.showMessage(
            requireActivity(),
            getString(R.string.dialog_delete_selected_appointments, "" + selectedCount)
        ) {
            deleteSelected()
        }
    }

    private fun deleteSelected() {
        // The permission check runs with a null argument; when it is denied, only a message is
        // shown and nothing is changed.
        if (!ApplicationPreferences.getInstance().canDeleteAppointment(null)) {
            InfoDialog.showMessageWithListener(requireActivity(), getString(R.string.err_delete_forbidden)) {}
            return
        }
        val progressDialog =
            RProgressDialog.create(requireActivity(), getString(R.string.applying_changes), true) {
                requireActivity().finish()
            }
        progressDialog?.show()
        // The selected appointments are taken before releaseData is called on the adapter, so the
        // list is read while the adapter still holds its data.
        val selectedAppointments = tabAppointmentsAdapter?.selectedAppointments ?: ArrayList()
        tabAppointmentsAdapter?.releaseData()
        // The completion may arrive on another thread, so the UI work is posted with
        // runOnUiThread, and nothing is posted when activity is already null. Both the error and
        // the success dialog finish the activity when they are confirmed or dismissed.
        NewAppointmentsManager.getOrCreateInstance().saveAppointmentsSequentially(selectedAppointments) { error ->
            activity?.runOnUiThread {
                try {
                    // Leaves without touching the dialog when the fragment is removing or
                    // detached, because requireActivity and getString would throw then.
                    if (isRemoving || !isAdded || activity == null) return@runOnUiThread
                    progressDialog?.dismiss()
                    if (error != null)
                        InfoDialog.showFullDialog(
                            requireActivity(),
                            null,
                            error,
                            null,
                            getString(R.string.btn_ok),
                            { requireActivity().finish() },
                            { requireActivity().finish() })
                    else
                        InfoDialog.showFullDialog(
                            requireActivity(),
                            null,
                            getString(R.string.appointments_deleted),
                            null,
                            getString(R.string.btn_ok),
                            { requireActivity().finish() },
                            { requireActivity().finish() })
                } catch (t: Throwable) {
                }
            }
        }
    }

    /**
     * Both labels use Utils.formatDate on the current timestamps, and the export title in
     * openExportDialog is built from these label texts.
     */
    private fun updateStartDateText() {
        startDate!!.text = Utils.formatDate(startTimestamp)
    }

    private fun updateEndDateText() {
        endDate!!.text = Utils.formatDate(endTimestamp)
    }

    private fun saveFileToDownloads(activity: Activity, mimeType: String, path: String, fileName: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues()
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                (activity.contentResolver)?.also { resolver ->
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)?.also {
                        // When insert returns null, the copy is skipped and execution continues to
                        // the toast.
                        URL("file://$path").openStream().use { input ->
                            resolver.openOutputStream(it).use { output ->
                                input.copyTo(output!!, DEFAULT_BUFFER_SIZE)
                            }
                        }
                    }
                }
            } else {

                // FileOutputStream creates the Downloads file, or truncates an existing file with
                // the same name.
                File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        fileName
                ).also { downloadsFile ->
                    URL("file://$path").openStream().use { input ->
                        FileOutputStream(downloadsFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
            activity.runOnUiThread { showSavedToast(activity) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun showSavedToast(activity: Activity) {
        Toast.makeText(activity, R.string.err_file_saved, Toast.LENGTH_LONG).show()
    }

    private fun openExportDialog() {
        // The title is built from the label texts as displayed, not from the timestamps; the
        // dialog's answer returns under EXPORT_REQUEST_KEY.
        val startDateString = startDate!!.text.toString()
        val endDateString = endDate!!.text.toString()
        ExportAppointmentsDialog
                .show3(
                        requireActivity().supportFragmentManager,
                        EXPORT_REQUEST_KEY,
                        getString(R.string.err_export_title, startDateString, endDateString)
                )
    }

    /**
     * Builds the field list for writeExport. Five fields are always offered, and the others are
     * added by preference flags; the price flag adds both price and totalAmount. Each entry pairs
     * a localized label with the fixed key that writeExport's map uses, and it is selected only if
     * that key is in selectedFields. For example, selectedFields ["name","price"] with price shown
     * selects name and price but not totalAmount. A requested key whose preference is off is not
     * added at all.
     */
    private fun exportAppointments(filename: String, ext: String, header: String, selectedFields: List<String>) {
        val fields = ArrayList<StateVO>()
        val selectableFields = mutableListOf(
                Pair<String, String>(getString(R.string.field_name), "name"),
                Pair<String, String>(getString(R.string.field_number), "number"),
                Pair<String, String>(getString(R.string.field_date), "date"),
                Pair<String, String>(getString(R.string.field_hour), "hour"),
                Pair<String, String>(getString(R.string.field_description), "description"),
        )
        if (ApplicationPreferences.getInstance().isShowColorField) selectableFields.add(Pair<String, String>(getString(R.string.service), "service"))
        if (ApplicationPreferences.getInstance().isShowNotesField) selectableFields.add(Pair<String, String>(getString(R.string.field_notes), "notes"))
        if (ApplicationPreferences.getInstance().isShowPriceField) selectableFields.add(Pair<String, String>(getString(R.string.field_price), "price"))
        if (ApplicationPreferences.getInstance().isShowPriceField) selectableFields.add(Pair<String, String>(getString(R.string.export_total_description), "totalAmount"))
        if (ApplicationPreferences.getInstance().isShowStatusField) selectableFields.add(Pair<String, String>(getString(R.string.status), "status"))
        if (ApplicationPreferences.getInstance().isShowAddress) selectableFields.add(Pair<String, String>(getString(R.string.hint_address), "address"))
        selectableFields.forEach { pair ->
            fields.add(StateVO().apply {
                label = pair.first
                value = pair.second
                isSelected = selectedFields.contains(pair.second)
            })
        }

        (PdfConverter.getInstance()).logExport(
                ext,
                requireActivity().resources.getStringArray(R.array.reports),
        )
        writeExport(
                filename,
                ext,
                header,
                fields
        )
    }

    /**
     * Every one of the eleven keys starts as false, so each key is present in the map. The values
     * from fields then override them, for example name selected gives {"name": true, "price":
     * false, ...}. The !! on value relies on exportAppointments always setting it.
     */
    private fun writeExport(filename: String, ext: String, header: String, fields: List<StateVO>) {
        AnalyticsManager.logReportsExported(ext)

        val exportMap = mutableMapOf<String, Boolean>()
        exportMap["name"] = false
        exportMap["number"] = false
        exportMap["address"] = false
        exportMap["description"] = false
        exportMap["price"] = false
        exportMap["totalAmount"] = false
        exportMap["date"] = false
        exportMap["hour"] = false
        exportMap["status"] = false
        exportMap["notes"] = false
        exportMap["service"] = false
        fields.forEach {
            exportMap[it.value!!] = it.isSelected
        }
        val progressDialog =
            RProgressDialog.show(
                activity,
                context?.getString(R.string.applying_changes)
            )
        // Falls back to "text/txt" when MimeTypeMap has no type for the extension.
        val mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "text/txt"

        // The dialog can't be dismissed while the background thread is writing, and is dismissed only
        // from the completion code.
        progressDialog.setCancelable(false)
        progressDialog.show()
        // Captured on the UI thread before the work starts, so the background code holds a
        // non-null Activity; the other code in the thread reads the nullable activity property at
        // the moment it runs.
        val hostActivity = requireActivity()

        Thread {

            // Read on the background thread; it is null if releaseViews has already cleared the
            // adapter.
            val appointmentsToShare = tabAppointmentsAdapter?.appointmentsCopy

            // txt, csv, json and tsv each use their own exporter; html, pdf and any other
            // extension produce HTML, and for pdf that HTML is turned into a file by PdfConverter
            // below.
            val exportedBody = when (ext) {
                "txt" -> Utils.Exporter.exportAppointmentsText(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
                "csv" -> Utils.Exporter.exportAppointmentsCsv(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
                "html" -> {
                    Utils.Exporter.exportAppointmentsHtml(
                        activity,
                        appointmentsToShare,
                        removeDiacritics(header),
                        exportMap
                    )
                }
                "json" -> Utils.Exporter.exportAppointmentsJson(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
                "pdf" -> Utils.Exporter.exportAppointmentsHtml(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
                "tsv" -> Utils.Exporter.exportAppointmentsTsv(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
                else -> Utils.Exporter.exportAppointmentsHtml(
                    activity,
                    appointmentsToShare,
                    removeDiacritics(header),
                    exportMap
                )
            }

            // getDir creates the private directory when it is missing; the exists check and mkdirs
            // cover a directory removed in between.
            val cacheDirectory = ContextWrapper(activity).getDir("exports", Context.MODE_PRIVATE)
            val mypath = File(cacheDirectory.toURI())
            if (!mypath.exists()) mypath.mkdirs()
            // The dialog's filename is used unchanged for both the private copy and the Downloads
            // entry.
            val mypathFile = File(mypath, filename)

            // For pdf, convert writes the file, and its completion copies the file to Downloads
            // and then posts the UI update through hostActivity, because the thread it runs on is
            // not assumed to be the main thread.
            if (ext == "pdf") {
                PdfConverter.getInstance().convert(
                    activity,
                    exportedBody,
                    mypathFile
                ) {
                    saveFileToDownloads(hostActivity, mimeType, mypathFile.path, filename)
                    // The progress dialog is dismissed even when activity is null or not a
                    // ReportsActivity; only refreshExportsTab and selectTab(1) are skipped in that
                    // case.
                    hostActivity.runOnUiThread {
                        (activity as ReportsActivity?)?.refreshExportsTab()
                        progressDialog.dismiss()
                        (activity as ReportsActivity?)?.selectTab(1)
                    }
                }
            } else {
                // Any earlier file with the same name is overwritten, the body is encoded with
                // Kotlin's default UTF-8, and the stream is closed by use before the copy to
                // Downloads reads the file.
                mypathFile.absolutePath.also { absolutePath ->
                    (FileOutputStream(absolutePath)).use { stream ->
                        stream.write(exportedBody.toByteArray())
                        stream.flush()
                    }
                    saveFileToDownloads(hostActivity, mimeType, absolutePath, filename)
                    hostActivity.runOnUiThread {
                        (activity as ReportsActivity?)?.refreshExportsTab()
                        progressDialog.dismiss()
                        (activity as ReportsActivity?)?.selectTab(1)
                    }
                }
            }
        }.start()
    }

    /**
     * Clears any result still stored under the three keys so it is not delivered to a later view;
     * releaseViews then detaches the adapter and the list.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        parentFragmentManager.clearFragmentResult(DATE_PICKER_START_REQUEST_KEY)
        parentFragmentManager.clearFragmentResult(DATE_PICKER_END_REQUEST_KEY)
        parentFragmentManager.clearFragmentResult(EXPORT_REQUEST_KEY)
        releaseViews()
    }

    /**
     * Ignores its argument and always sends both current bounds; the picker listeners and
     * setupViews all route through here.
     */
    override fun onDateChanged(timestamp: Long) {
        tabAppointmentsAdapter!!.setTimeRange(startTimestamp, endTimestamp)
    }

    /**
     * The null checks make repeated calls do nothing; detaching the layout manager and adapter
     * drops the list's references to them.
     */
    fun releaseViews() {
        if (tabAppointmentsAdapter != null) {
            tabAppointmentsAdapter!!.releaseData()
            tabAppointmentsAdapter = null
        }
        if (recyclerView != null) {
            recyclerView!!.layoutManager = null
            recyclerView!!.adapter = null
            recyclerView = null
        }
    }

    /**
     * An empty list shows a short toast instead of the dialog. Any exception, including the !! on
     * a released adapter, is printed and reported with a generic toast.
     */
    override fun onClick(v: View) {
        try {
            if (tabAppointmentsAdapter!!.itemCount == 0) {
                Toast.makeText(activity, getString(R.string.err_export_no_appointments), Toast.LENGTH_SHORT)
                .show()
            } else {
                openExportDialog()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Premium is checked first. The choices are every group except the current one, matched by
         * groupId, and the picked index maps back into otherGroups because the names are listed in
         * the same order.
         */
        fun showCopyToGroupDialog(activity: Activity, appointments: List<Appointment>, onDone: (success: Boolean) -> Unit) {
            if (!BillingUtils.isPremium()) {
                InfoDialog.showMessage(activity, activity.getString(R.string.error_feature_premium))
                return
            }
            val applicationPreferences = ApplicationPreferences.getInstance()
            val otherGroups = applicationPreferences.groups.filter {
                it.groupId != applicationPreferences.currentGroup.groupId
            }
            RadioItemsDialog.showRadioItemsSimple(
                activity,
                activity.getString(R.string.title_copy_to_group),
                otherGroups.map { group ->
                    group.name
                }.toTypedArray(),
                -1
            ) { _, index ->
                val group = otherGroups[index]
                // A target group without create permission, or any confidential field in the
                // preferences, stops with a message before anything is copied.
                if (!group.canCreateAppointments()) InfoDialog.showMessageWithListener(activity, activity.getString(R.string.err_copy_to_group_no_permission)) {}
                else {
                    if (ApplicationPreferences.getInstance().hasAnyConfidentialField()) {
                        InfoDialog.showMessageWithListener(activity, activity.getString(R.string.dialog_delete_defaults_message)) {}
                    } else {
                        // The progress text starts at 0%, and cancelling the dialog reports
                        // onDone(false).
                        val progressDialog = RProgressDialog.create(activity, activity.getString(R.string.applying_changes) + "0%", true) {
                            onDone(false)
                        }
                        progressDialog?.show()
                        // Runs in GlobalScope, so the work is not cancelled with the screen;
                        // withContext picks Dispatchers.Default for the default group and
                        // Dispatchers.IO otherwise.
                        GlobalScope.launch {
                            withContext(if (group.isDefault()) Dispatchers.Default else Dispatchers.IO) {
                                // The callback passes a count and a flag: false is a progress
                                // update with the count copied so far, and true is the end with
                                // the final count. Analytics logs the full requested size on every
                                // callback.
                                NewAppointmentsManager.getOrCreateInstance()
                                    .addAppointmentsToGroup(appointments, group) { size, result ->
                                        AnalyticsManager.logAppointmentsCopied(appointments.size)

                                        activity.runOnUiThread {
                                            try {
                                                if (result) {
                                                    // Copying is complete when the count reaches the
                                                    // requested size. For example, 10 of 10 shows the
                                                    // completion text (the singular text when only one
                                                    // appointment was sent) and calls onDone(true),
                                                    // while 7 of 10 shows the partial text and calls
                                                    // onDone(false).
                                                    val isAllCopied = size >= appointments.size
                                                    try {
                                                        progressDialog?.dismiss()
                                                        if (isAllCopied) {
                                                            InfoDialog.showFullDialog(activity,
                                                                    null,
                                                                    activity.getString(
                                                                            if (appointments.size == 1)
                                                                                R.string.confirm_copy_completed
                                                                            else
                                                                                R.string.confirm_copy_to_group_completed
                                                                    ), null, activity.getString(R.string.btn_ok), {
                                                                                onDone(true)
                                                                            }, {
                                                                                onDone(true)
                                                                            })
                                                        } else {
                                                            InfoDialog.showFullDialog(activity,
                                                                    null,
                                                                    activity.getString(
                                                                            R.string.confirm_copy_to_group_partial_completed
                                                                    ), null, activity.getString(R.string.btn_ok), {
                                                                onDone(false)
                                                            }, {
                                                                onDone(false)
                                                            })
                                                        }
                                                    } catch (t: Throwable) {
                                                        RLogger.logException(t)
                                                    }

                                                } else {
                                                    // The percentage uses integer division, for example
                                                    // 3 copied of 8 gives 300 / 8 = 37, shown as the
                                                    // prefix followed by "37%".
                                                    progressDialog!!.setMessage(
                                                        activity.getString(R.string.applying_changes) + "" + size * 100 / appointments.size + "%"
                                                    )
                                                }
                                            } catch (t: Throwable) {
                                                RLogger.logException(t)
                                            }
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }
}
