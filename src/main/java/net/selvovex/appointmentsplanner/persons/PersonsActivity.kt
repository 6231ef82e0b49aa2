/*
 * Lists persons in a searchable RecyclerView, adds new persons, and exports either the filtered
 * person list or one person's appointments as pdf, csv, html, txt, json or tsv files. onCreate
 * builds every view through initViews, and the shared adapter field feeds the search filter, the
 * empty-list check, the export count and the filter text used to pick persons for export. Exports
 * go from a dialog, either showExportDialog for the list or ExportAppointmentsDialog through a
 * fragment result for one person, through validation into startExport or startPersonExport. Those
 * render the text on a background thread, write it into the private exports directory, copy it to
 * Downloads with saveExportedFile and then open ReportsActivity on the UI thread. The billing
 * listener is registered in onStart and removed in onStop, and the banner is reloaded on every
 * resume unless the user is premium.
 */
package net.selvovex.appointmentsplanner.persons

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PdfConverter
import android.print.PrintAttributes
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.selvovex.appointmentsplanner.BaseActivity
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.customViews.WrapContentLinearLayoutManager
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper
import net.selvovex.appointmentsplanner.dialogs.CheckboxDialog
import net.selvovex.appointmentsplanner.dialogs.ExportAppointmentsDialog
import net.selvovex.appointmentsplanner.dialogs.InputTextDialog
import net.selvovex.appointmentsplanner.dialogs.RProgressDialog
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.reports.AppointmentsTabSpaceDecoration
import net.selvovex.appointmentsplanner.reports.ReportsActivity
import net.selvovex.appointmentsplanner.reports.tabs.exports.FieldsAdapter
import net.selvovex.appointmentsplanner.reports.tabs.exports.StateVO
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class PersonsActivity : BaseActivity(), BillingUtils.IBillingUpdates {

    /**
     * Created only in initViews, and only when an action bar exists; showProgressBar and
     * hideProgressBar dereference it with !!, so they depend on that having happened.
     */
    private var progressDialog: ProgressDialog? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Shared by the search listener, onExportClicked's empty check, the export dialog's count and
     * getPersonsToExport's filter text; cleanupViews unregisters it and sets it to null on
     * destroy.
     */
    private var adapter: PersonsAdapter? = null
    private var emptyView: TextView? = null
    private var searchView: SearchView? = null
    private var addButton: FloatingActionButton? = null

    override fun onBillingChanged() {
    }

    /**
     * Hides the list and the search box while the progress dialog is up, and hideProgressBar
     * restores both; any failure here, such as a null progressDialog, is logged instead of thrown.
     */
    fun showProgressBar(message: String?) {
        try {
            recyclerView?.visibility = View.INVISIBLE
            searchView?.visibility = View.INVISIBLE
            progressDialog!!.setMessage(message)
            progressDialog!!.show()
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "Exception in CloudBackupActivity in showProgressBar")
        }
    }

    /**
     * Unlike showProgressBar this has no try block, so it must only run after initViews has
     * created progressDialog.
     */
    override fun hideProgressBar() {
        recyclerView?.visibility = View.VISIBLE
        searchView?.visibility = View.VISIBLE
        progressDialog!!.dismiss()
    }

    override fun showLoadingProgress() {
        showProgressBar(getString(R.string.please_wait))
    }

    fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    fun hideSoftKeyboard() {
        try {
            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "hideSoftKeyboard")
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        try {
            // With an empty query Back leaves the screen; otherwise the first Back only clears the
            // query and removes focus, and a second Back then leaves. Any exception thrown here is
            // swallowed by the empty catch.
            if (searchView?.query?.length == 0) {
                super.onBackPressed()
            } else {
                searchView!!.setQuery(null, false)
                searchView!!.clearFocus()
            }
        } catch (e: Throwable) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already true while BaseActivity.onCreate runs.
        isChildActivity = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_persons)
        initViews()
        AnalyticsManager.logClientsOpen()
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy, and cleanupViews runs afterwards to
        // detach the adapter and layout manager from the RecyclerView.
        findViewById<AdView>(R.id.adView)?.destroy()
        super.onDestroy()
        cleanupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Banner and title are refreshed on each resume, so a premium purchase or a group change
        // made on another screen shows up when the user returns.
        loadBanner()
        updateActionBarTitle()
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so billing callbacks reach this screen only
        // between start and stop.
        BillingUtils.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        BillingUtils.removeListener(this)
    }

    /**
     * Exports one person's appointments; this method only opens the dialog, and the file work
     * starts in prepareExport once the dialog returns its result.
     */
    fun exportPersonAppointments(person: PersonsDBHelper.Person) {
        try {
            val reportTitle = "${getString(R.string.person)} ${person.name}"
            val observer = this
            // The listener and the dialog share the request key "export_person_appointments", so
            // changing it in one place alone means the result never arrives; using this activity
            // as lifecycle owner drops the listener when the activity is destroyed.
            supportFragmentManager.setFragmentResultListener("export_person_appointments", observer) { _, result ->
                val saveTo = result.getString("result_filename", "")
                val extension = result.getString("result_extension", "")
                val selectedFields = result.getStringArrayList("result_selected_fields") ?: arrayListOf()

                // Missing keys fall back to empty strings, so the export starts only when the
                // dialog returned both a file name and an extension; a missing field list becomes
                // an empty list.
                if (saveTo!!.isNotEmpty() && extension!!.isNotEmpty()) {
                    prepareExport(saveTo, extension, selectedFields, person)
                }
            }
            ExportAppointmentsDialog.show3(supportFragmentManager, "export_person_appointments", reportTitle)
        } catch (t: Throwable) {
            t.printStackTrace()
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Detaches the layout manager and adapter so the RecyclerView no longer holds them; calling it
     * a second time does nothing, because each field is checked and then set to null.
     */
    fun cleanupViews() {
        if (adapter != null) {
            adapter!!.unregister()
            adapter = null
        }
        if (recyclerView != null) {
            recyclerView!!.layoutManager = null
            recyclerView!!.adapter = null
            recyclerView = null
        }
    }

    private fun initViews() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            // The progress dialog is built here only when the toolbar became the action bar; the
            // lambda passed to it finishes the activity.
            progressDialog = RProgressDialog.create(this, getString(R.string.please_wait), true) {
                finish()
            }
        }
        searchView = findViewById<View>(R.id.search_view) as SearchView
        searchView!!.setIconifiedByDefault(true)
        searchView!!.isFocusable = true
        // Expanded rather than iconified so the search field is visible at once, and the
        // clearFocus at the end of setup keeps the keyboard from opening on entry.
        searchView!!.isIconified = false
        searchView!!.requestFocusFromTouch()
        // Both typing and submitting pass the text to the adapter filter; returning false leaves
        // SearchView's default handling in place.
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                adapter!!.setFilterText(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                adapter!!.setFilterText(query)
                return false
            }
        })
        searchView!!.clearFocus()

        addButton = findViewById<View>(R.id.fab_add_person) as FloatingActionButton
        addButton!!.setOnClickListener {
            showAddPersonDialog()
        }
        emptyView = findViewById<View>(R.id.tv_empty) as TextView
        // The adapter receives the empty-state TextView itself, so it is the adapter that decides
        // when that view is shown.
        adapter = PersonsAdapter(this, emptyView!!)
        recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView!!.layoutManager = WrapContentLinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        // The same dimension is passed as both arguments of the spacing decoration.
        recyclerView!!.addItemDecoration(
            AppointmentsTabSpaceDecoration(
                resources.getDimension(R.dimen.appointments_tab_space).toInt(),
                resources.getDimension(R.dimen.appointments_tab_space).toInt()
            )
        )
        hideSoftKeyboard()

        findViewById<View>(R.id.btn_export)?.setOnClickListener {
            onExportClicked()
        }
        // The groups button is made visible and wired only when more than one group exists;
        // otherwise it keeps the visibility the layout gives it.
        if (ApplicationPreferences.getInstance().hasMultipleGroups()) {
            findViewById<View>(R.id.btn_groups)?.visibility = View.VISIBLE
            findViewById<View>(R.id.btn_groups)?.setOnClickListener {
                // The checkbox starts from the stored show-all flag and reports the new checked
                // state to onShowAllGroupsChanged.
                CheckboxDialog.show(
                    this,
                    getString(R.string.show_all_persons),
                    getString(R.string.show_all_persons_description),
                    ApplicationPreferences.getInstance().isShowAllClients()
                ) { checked ->
                    onShowAllGroupsChanged(checked)
                }
            }
        }
    }

    private fun onShowAllGroupsChanged(checked: Boolean) {
        // Saved first, because both the adapter refresh and the title update read the flag back
        // from preferences. Details are on only with multiple groups and show-all set; for
        // example, a single group with the flag true still passes false.
        ApplicationPreferences.getInstance().setShowAllClients(checked)
        adapter?.setShowDetails(
            ApplicationPreferences.getInstance().hasMultipleGroups() &&
                ApplicationPreferences.getInstance().isShowAllClients()
        )
        adapter?.refreshList()
        updateActionBarTitle()
    }

    private fun onExportClicked() {
        try {
            // A null adapter counts as zero items, so the export dialog opens only when the list
            // shows at least one person.
            if ((adapter?.itemCount ?: 0) == 0) {
                Toast.makeText(this, getString(R.string.no_persons_to_export), Toast.LENGTH_SHORT).show()
            } else {
                showExportDialog()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupOrientationSpinner(v: View) {
        val spinner= v.findViewById<Spinner>(R.id.spinner_orientation)
        var defaultOrientation = 0;
        // The saved orientation is matched by text against page_orientations; with no match index
        // 0 stays selected, and with duplicate entries the last match wins.
        val lastOrientation = ApplicationPreferences.getInstance().getLastPageOrientation()
        val orientations = resources.getStringArray(R.array.page_orientations)
        orientations.forEachIndexed { index, sz ->
            if (sz == lastOrientation) {
                defaultOrientation = index
            }
        }
        val adapter= ArrayAdapter<String>(this@PersonsActivity, R.layout.simple_spinner_item, orientations)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(defaultOrientation)
        // The selection is applied a second time from a posted runnable, after the spinner has
        // been laid out, in addition to the immediate call above.
        spinner.post {
            spinner.setSelection(defaultOrientation)
        }
    }

    private fun setupMediaSizeSpinner(v: View) {
        val mediaSizes = PdfConverter.getInstance().mediaSizes
        // Labels come from mapping PdfConverter's mediaSizes, so spinner position i refers to
        // mediaSizes[i], and confirmExport relies on that to pick the size back. Sizes other than
        // ISO A3, ISO A4 and North American Letter get an empty label.
        val customSizes = mediaSizes.map {
            if (it == PrintAttributes.MediaSize.ISO_A3) {
                "ISO_A3"
            } else if (it == PrintAttributes.MediaSize.ISO_A4) {
                "ISO_A4"
            } else if (it == PrintAttributes.MediaSize.NA_LETTER) {
                "LETTER"
            } else {
                ""
            }
        }

        val adapter = ArrayAdapter<String>(this@PersonsActivity, R.layout.simple_spinner_item, customSizes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerMediaSize = v.findViewById<Spinner>(R.id.spinner_media_size)
        spinnerMediaSize.adapter = adapter

        var defaultMediaSize = 0;
        // The stored page format is compared with these labels, so it has to use the same
        // spelling, such as "ISO_A4" or "LETTER".
        val lastMediaSizeName = ApplicationPreferences.getInstance().getLastPageFormat()
        customSizes.forEachIndexed { index, sz ->
            if (sz == lastMediaSizeName) {
                defaultMediaSize = index
            }
        }
        spinnerMediaSize.setSelection(defaultMediaSize)

        spinnerMediaSize.post {
            spinnerMediaSize.setSelection(defaultMediaSize)
        }
    }

    private fun showExportSavedToast() {
        Toast.makeText(this, R.string.err_file_saved, Toast.LENGTH_LONG).show()
    }

    private fun openExportsTab(file: File) {
        // Opens ReportsActivity with the show_exports_tab extra; the file is used only for its
        // name in the fallback toast.
        try {
            val intent = Intent(this, ReportsActivity::class.java)
            intent.putExtra("show_exports_tab", true)
            startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Toast.makeText(this, getString(R.string.file_x_was_exported_but_could_not_open_exported_files, file.name), Toast.LENGTH_LONG).show()
        }
    }

    private fun onExportDialogPositive(v: EditText, d: DialogInterface, w: Int) {
        hideKeyboard(this, v)
    }

    private fun onExportDialogCancel(d: DialogInterface, w: Int) {
        d.cancel()
    }

    private fun showKeyboard(context: Context, v: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(context: Context?, v: View) {
        if (context != null) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    private fun showKeyboardOnClick(context: Context, v: View) {
        showKeyboard(v.context, v)
    }

    /**
     * Wired as the file name field's focus listener, so the keyboard opens and closes with that
     * field's focus in the export dialog.
     */
    private fun onExportTextFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            showKeyboard(v.context, v)
        } else {
            hideKeyboard(v.context, v)
        }
    }

    private fun exportFileExists(fileName: String): Boolean {
        // Looks in the app-private exports directory, creating it first when missing, which is the
        // same directory startExport and startPersonExport write into; the check uses the full
        // name with date and extension.
        val dir = ContextWrapper(this).getDir("exports", Context.MODE_PRIVATE)
        val directory = File(dir.toURI())
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return File(directory, fileName).exists()
    }

    /**
     * Runs from the positive button; each early return leaves the dialog open so the user can
     * correct the input.
     */
    private fun confirmExport(v: View, d: DialogInterface?) {
        val et = v.findViewById<EditText>(R.id.et_file)
        val fieldsSpinner = v.findViewById<Spinner>(R.id.spinner_fields)
        val adapter = fieldsSpinner.adapter as FieldsAdapter
        // FieldsAdapter items carry each field's checked state, and at least one of them must be
        // checked for the export to go on.
        val selectedFields = adapter.getItems()!!
        var noField = true
        selectedFields.forEach {
            if (it.isSelected() == true) {
                noField = false
            }
        }
        hideKeyboard(this@PersonsActivity, et)
        if (et.text.toString().length == 0) {
            Toast.makeText(this, getString(R.string.set_file_name), Toast.LENGTH_SHORT).show()
            return
        }
        if (noField) {
            Toast.makeText(this, getString(R.string.please_select_a_field), Toast.LENGTH_SHORT).show()
            return
        }
        // Indexed by the extension spinner position, so this order must match R.array.extensions;
        // position 0 is pdf, which is also the position setupExtensionSpinner uses to show the
        // page rows.
        val extensions = listOf("pdf", "csv", "html", "txt", "json", "tsv")
        val extIndex = v.findViewById<Spinner>(R.id.spinner_extension).selectedItemPosition
        val ext = extensions[extIndex]
        val fileName = et.text
        // The typed name gets the current day in English month abbreviations plus the extension,
        // e.g. "clients" with csv becomes "clients dd-MMM-yyyy.csv" filled in, so exporting the
        // same name and format twice on one day is stopped by the exists check.
        val date = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date())
        val saveTo = "$fileName $date.$ext"
        if (exportFileExists(saveTo)) {
            Toast.makeText(this, getString(R.string.file_already_exists), Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog is dismissed only after every check passes; the PdfConverter instance gets
        // its media size here, before startExport later calls convert on that same instance.
        d?.dismiss()
        if (ext == "pdf") {
            val spinnerOrientation = v.findViewById<Spinner>(R.id.spinner_orientation)
            val spinnerMediaSize = v.findViewById<Spinner>(R.id.spinner_media_size)
            // Orientation position 0 keeps the size as given; any other position uses its
            // asLandscape() form.
            if (spinnerOrientation.selectedItemPosition == 0) {
                PdfConverter.getInstance().setMediaSize(PdfConverter.getInstance().mediaSizes[spinnerMediaSize.selectedItemPosition])
            } else {
                PdfConverter.getInstance().setMediaSize(PdfConverter.getInstance().mediaSizes[spinnerMediaSize.selectedItemPosition].asLandscape())
            }
        }
        startExport(saveTo, ext, selectedFields)
    }

    private fun onExportDialogShown(dialog: AlertDialog, activity: PersonsActivity, v: View, d: DialogInterface) {
        // Replacing the positive button's click listener after the dialog is shown means a tap
        // runs confirmExport instead of the dialog's automatic dismiss, so invalid input does not
        // close the dialog.
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            activity.confirmExport(v, dialog)
        }
    }

    private fun showExportDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.export_appointments_layout_person, null)

        // All four spinners are set up on the inflated view before it is attached; the extension
        // spinner's listener shows or hides the pdf-only rows.
        setupOrientationSpinner(v)
        setupMediaSizeSpinner(v)
        setupExtensionSpinner(v)
        setupFieldsSpinner(v)

        val activity = this

        val et = v.findViewById<EditText>(R.id.et_file)
        et.setOnClickListener {
            activity.showKeyboardOnClick(this, it)
        }
        et.setOnFocusChangeListener { view, hasFocus ->
            activity.onExportTextFocusChanged(view, hasFocus)
        }
        val totalAppointments = v.findViewById<TextView>(R.id.tv_total_appointments)
        // Shows the adapter's current item count, so it follows the active search filter.
        totalAppointments.text = getString(R.string.total_appointments_format, adapter?.itemCount?.toString())
        builder.setView(v)
        builder.setPositiveButton(R.string.export) { d, w ->
            activity.onExportDialogPositive(et, d, w)
        }
        builder.setNegativeButton(android.R.string.cancel) { d, w ->
            activity.onExportDialogCancel(d, w)
        }
        val dialog = builder.create()
        dialog.setOnShowListener { d ->
            activity.onExportDialogShown(dialog, activity, v, d)
        }
        dialog.show()
    }

    private fun getPersonsToExport(): List<PersonsDBHelper.Person> {
        // Uses the adapter's filter text so the export holds the same persons the user sees after
        // searching; a null result gives an empty list and null entries are dropped.
        return NewAppointmentsManager.getOrCreateInstance().filterPersons(adapter?.filterText1)?.filterNotNull() ?: ArrayList()
    }

    private fun startExport(saveTo: String, extension: String, selectedFields: ArrayList<StateVO>) {
        // Starts with the three person fields off, then each StateVO overwrites its own key with
        // its checked state; a value outside these keys is added as a new entry.
        val fieldsNames = mutableMapOf( "name" to false, "number" to false, "address" to false )
        selectedFields.forEach {
            fieldsNames[it.getValue()] = it.isSelected()
        }
        // Made non-cancelable so the dialog stays up until the background thread dismisses it on
        // the UI thread.
        val dialog = RProgressDialog.showWithCancelable(this@PersonsActivity, getString(R.string.please_wait), false)
        // An extension with no known MIME type falls back to "text/txt".
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "text/txt"

        dialog.setCancelable(false)
        dialog.show()

        val context = this@PersonsActivity
        // Rendering and file writing run on a plain background thread; every step that touches
        // views goes through runOnUiThread.
        val thread = Thread {
            val listPersons = getPersonsToExport()
            // pdf is first rendered as HTML and converted afterwards, and an unmatched extension
            // also produces HTML; person lists are exported with an empty title.
            val result = when (extension) {
                "pdf" -> Utils.Exporter.personsToHtml(context, listPersons, "", fieldsNames)
                "csv" -> Utils.Exporter.personsToCsv(context, listPersons, "", fieldsNames)
                "txt" -> Utils.Exporter.personsToTxt(context, listPersons, "", fieldsNames)
                "json" -> Utils.Exporter.personsToJson(context, listPersons, "", fieldsNames)
                "tsv" -> Utils.Exporter.personsToTsv(context, listPersons, "", fieldsNames)
                "html" -> Utils.Exporter.personsToHtml(context, listPersons, "", fieldsNames)
                else -> Utils.Exporter.personsToHtml(context, listPersons, "", fieldsNames)
            }
            val dir = ContextWrapper(this).getDir("exports", Context.MODE_PRIVATE)
            val directory = File(dir.toURI())
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val path = File(directory, saveTo)

            // For pdf the copy to Downloads and the dismiss wait for convert's completion
            // callback, because the file on disk only exists once conversion is done.
            if (extension == "pdf") {
                PdfConverter.getInstance().convert(context, result, path) {
                    saveExportedFile(context, mimeType, path.path, saveTo)
                    runOnUiThread {
                        dialog.dismiss()
                        openExportsTab(path)
                    }
                }
            } else {
                // Other formats are written as UTF-8 text, and use closes the stream before the
                // file is copied to Downloads.
                FileOutputStream(path.absolutePath).use { stream ->
                    stream.write(result.toByteArray(Charsets.UTF_8))
                    stream.flush()
                }
                saveExportedFile(context, mimeType, path.absolutePath, saveTo)
                runOnUiThread {
                    dialog.dismiss()
                    openExportsTab(path)
                }
            }
        }
        thread.start()
    }

    private fun prepareExport(saveTo: String, extension: String, selectedFields: ArrayList<String>, person: PersonsDBHelper.Person) {
        // Turns the field names returned by ExportAppointmentsDialog into StateVO entries, each
        // marked selected only when its name appears in that list.
        val fields = ArrayList<StateVO>()
        // These five fields are always offered; the ones below are added only when the matching
        // preference is on, and the price preference adds both price and totalAmount.
        val allFields = mutableListOf(
             getString(R.string.clients) to "name",
             getString(R.string.number) to "number",
             getString(R.string.date) to "date",
             getString(R.string.hour) to "hour",
             getString(R.string.description) to "description"
        )

        if (ApplicationPreferences.getInstance().isShowColorField()) {
            allFields.add(getString(R.string.service) to "service")
        }
        if (ApplicationPreferences.getInstance().isShowNotesField()) {
            allFields.add(getString(R.string.notes) to "notes")
        }
        if (ApplicationPreferences.getInstance().isShowPriceField()) {
            allFields.add(getString(R.string.price) to "price")
            allFields.add(getString(R.string.total_amount) to "totalAmount")
        }
        if (ApplicationPreferences.getInstance().isShowStatusField()) {
            allFields.add(getString(R.string.status) to "status")
        }
        if (ApplicationPreferences.getInstance().isShowAddress()) {
            allFields.add(getString(R.string.address) to "address")
        }

        allFields.forEach {
            val stateVO = StateVO().apply {
                setLabel(it.first)
                setValue(it.second)
                setSelected(selectedFields.contains(it.second))
            }
            fields.add(stateVO)
        }

        PdfConverter.getInstance().apply {
            val sizes = resources.getStringArray(R.array.page_orientations)
            logExport(extension, sizes)
        }

        // Same text as the dialog title built in exportPersonAppointments, and it is passed to
        // each exporter as the report title.
        val pdfTitle = getString(R.string.person) + " " + person.name

        startPersonExport(saveTo, extension, pdfTitle, fields, person)
    }

    /**
     * Works like startExport, but loads the person's appointments for person.group and uses the
     * appointment exporters with pdfTitle.
     */
    private fun startPersonExport(saveTo: String, extension: String, pdfTitle: String, selectedFields: ArrayList<StateVO>, person: PersonsDBHelper.Person) {
        AnalyticsManager.logPdfExportStarted(extension)
        // Every field prepareExport can offer starts false, and entries from selectedFields
        // overwrite theirs, so fields turned off in preferences stay false.
        val fieldsNames = mutableMapOf(
            "name" to false,
            "number" to false,
            "address" to false,
            "description" to false,
            "price" to false,
            "totalAmount" to false,
            "date" to false,
            "hour" to false,
            "status" to false,
            "notes" to false,
            "service" to false,
        )
        selectedFields.forEach {
            fieldsNames[it.getValue()] = it.isSelected()
        }
        val dialog = RProgressDialog.showWithCancelable(this@PersonsActivity, getString(R.string.please_wait), false)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "text/txt"

        dialog.setCancelable(false)
        dialog.show()

        val context = this@PersonsActivity
        val thread = Thread {
            val listAppointments = NewAppointmentsManager.getOrCreateInstance().getAppointmentsForPerson(person, person.group)
            val result = when (extension) {
                "pdf" -> Utils.Exporter.exportAppointmentsHtml(context, listAppointments, pdfTitle, fieldsNames)
                "csv" -> Utils.Exporter.exportAppointmentsCsv(context, listAppointments, pdfTitle, fieldsNames)
                "txt" -> Utils.Exporter.exportAppointmentsText(context, listAppointments, pdfTitle, fieldsNames)
                "json" -> Utils.Exporter.exportAppointmentsJson(context, listAppointments, pdfTitle, fieldsNames)
                "tsv" -> Utils.Exporter.exportAppointmentsTsv(context, listAppointments, pdfTitle, fieldsNames)
                "html" -> Utils.Exporter.exportAppointmentsHtml(context, listAppointments, pdfTitle, fieldsNames)
                else -> Utils.Exporter.exportAppointmentsHtml(context, listAppointments, pdfTitle, fieldsNames)
            }
            // Same private exports directory that exportFileExists checks before confirmExport
            // starts an export.
            val dir = ContextWrapper(this).getDir("exports", Context.MODE_PRIVATE)
            val directory = File(dir.toURI())
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val path = File(directory, saveTo)

            if (extension == "pdf") {
                PdfConverter.getInstance().convert(context, result, path) {
                    saveExportedFile(context, mimeType, path.path, saveTo)
                    runOnUiThread {
                        dialog.dismiss()
                        openExportsTab(path)
                    }
                }
            } else {
                FileOutputStream(path.absolutePath).use { stream ->
                    stream.write(result.toByteArray(Charsets.UTF_8))
                    stream.flush()
                }
                saveExportedFile(context, mimeType, path.absolutePath, saveTo)
                runOnUiThread {
                    dialog.dismiss()
                    openExportsTab(path)
                }
            }
        }
        thread.start()
    }

    // Copies the exported file into the public Downloads folder
    private fun saveExportedFile(activity: PersonsActivity, mimeType: String, path: String, fileName: String) {
        // Called from the export thread or from the PDF callback, so the toast is posted with
        // runOnUiThread; any failure is only printed, no toast appears, and the private file stays
        // where it was written.
        try {
            // From API 29 on, the file is added to the Downloads collection through MediaStore
            // with RELATIVE_PATH; if insert returns null nothing is copied, yet the saved toast
            // still appears.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // Reads the private file through a file URL and copies it into the new
                    // MediaStore entry with an 8192-byte buffer.
                    URL("file://$path").openStream().use { input ->
                        resolver.openOutputStream(uri).use { output ->
                            input!!.copyTo(output!!, 8192)
                        }
                    }
                }
            } else {
                // Below API 29 the file is written straight into the public Downloads directory
                // under the same name, and FileOutputStream replaces any file already there.
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                URL("file://$path").openStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input!!.copyTo(output)
                    }
                }
            }
            runOnUiThread {
                showExportSavedToast()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Offers name, number and address for person-list exports, checking those whose keys appear in
     * the stored selected fields.
     */
    private fun setupFieldsSpinner(v: View) {
        val spinner= v.findViewById<Spinner>(R.id.spinner_fields)
        val allFields = mutableListOf(
            getString(R.string.clients) to "name",
            getString(R.string.number) to "number",
            getString(R.string.address) to "address",
        )
        val fields = ArrayList<StateVO>()
        val selectedFields = ApplicationPreferences.getInstance().getSelectedFields()

        for (i in 0 until allFields.size) {
            val stateVO = StateVO().apply {
                setLabel(allFields[i].first)
                setValue(allFields[i].second)
                setSelected(selectedFields.contains(allFields[i].second))
            }
            fields.add(stateVO)
        }

        val adapter = FieldsAdapter(this@PersonsActivity, 0, fields)
        spinner.adapter = adapter
    }
    /**
     * Shows the orientation and media size rows only for position 0, which confirmExport maps to
     * pdf, and preselects the stored extension the same way the other spinners preselect theirs.
     */
    private fun setupExtensionSpinner(v: View) {
        val spinner = v.findViewById<Spinner>(R.id.spinner_extension)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    v.findViewById<View>(R.id.tv_page_orientation).visibility = View.VISIBLE
                    v.findViewById<View>(R.id.tv_media_size).visibility = View.VISIBLE
                } else {
                    v.findViewById<View>(R.id.tv_page_orientation).visibility = View.GONE
                    v.findViewById<View>(R.id.tv_media_size).visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        var defaultExtension = 0;
        val lastExtension = ApplicationPreferences.getInstance().getLastExportExtension()
        val extensions = resources.getStringArray(R.array.extensions)
        extensions.forEachIndexed { index, ext ->
            if (ext == lastExtension) {
                defaultExtension = index
            }
        }

        val adapter = ArrayAdapter<String>(this@PersonsActivity, R.layout.simple_spinner_item, extensions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(defaultExtension)

        spinner.post {
            spinner.setSelection(defaultExtension)
        }
    }

    private fun showAddPersonDialog() {
        // The person is stored and the list refreshed only on a valid confirm; when a value is
        // blank only a toast appears and the dialog stays open.
        InputTextDialog.showInputDialog(
            this,
            getString(R.string.add_client),
            getString(R.string.enter_name),
            1,
            getString(R.string.enter_phone_number),
            2,
            object : InputTextDialog.InputTextCallBack {
                override fun onInputConfirmed(title: String, email: String, dialog: AlertDialog) {
                    // The first value is checked with the name message and the second with the
                    // number message, and both go into Person(title, email) in that order.
                    if (Utils.isBlank(title)) {
                        Toast.makeText(this@PersonsActivity, getString(R.string.name_cannot_be_empty), Toast.LENGTH_SHORT).show()
                    } else if (Utils.isBlank(email)) {
                        Toast.makeText(this@PersonsActivity, getString(R.string.number_cannot_be_empty), Toast.LENGTH_SHORT).show()
                    } else {
                        NewAppointmentsManager.getOrCreateInstance().addPerson(PersonsDBHelper.Person(title, email))
                        dialog.dismiss()
                        adapter!!.refreshList()
                    }
                }

                override fun onCancel() {
                }
            }
        )
    }

    private fun loadBanner() {
        val adContainer = findViewById<View>(R.id.ad_container)
        val adView = findViewById<AdView>(R.id.adView)

        // Premium users get both the container and the ad view hidden; everyone else gets a fresh
        // ad request on each resume.
        if (BillingUtils.isPremium()) {
            adContainer.visibility = View.GONE
            adView.visibility = View.GONE
        } else {
            adContainer.visibility = View.VISIBLE

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // On failure only the ad view is hidden while its container stays visible; on a
            // successful load the ad view is shown.
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorn: Int) {
                    super.onAdFailedToLoad(errorn)
                    RLogger.log("Ad failed to lad $errorn")
                    adView.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                }
            }
        }

    }

    private fun updateActionBarTitle() {
        // With several groups the title is the all-groups one when show-all is on, or carries the
        // current group's name when it is off; with a single group the plain screen title is used.
        if (ApplicationPreferences.getInstance().hasMultipleGroups()) {
            val showAllGroups = ApplicationPreferences.getInstance().isShowAllClients()
            if (showAllGroups) {
                supportActionBar?.title = getString(R.string.persons_title_az)
            } else {
                supportActionBar?.title = getString(R.string.persons_title_group, ApplicationPreferences.getInstance().getCurrentGroup().name)
            }
        } else {
            supportActionBar?.title = getString(R.string.title_activity_persons)
        }
    }

    companion object {

    }
}
