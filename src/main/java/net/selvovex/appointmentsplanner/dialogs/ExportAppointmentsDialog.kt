/*
 * Collects export settings (file name, output extension, page format and orientation, and which
 * appointment fields to include) and hands them back to the caller as a fragment result; it does
 * not write the file itself. show3 passes a request key and header text as arguments.
 * onCreateDialog reads them, inflates the layout, fills each spinner from resources and from the
 * last choices kept in ApplicationPreferences, then applies any saved instance state on top. Once
 * the dialog is shown, the Export button's handler is replaced so exportAppointments can validate
 * the form and keep the dialog open on error. On success the choices are written back to
 * preferences, the result bundle is posted under the request key, and the dialog is dismissed.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Bundle
import android.print.PdfConverter
import android.print.PrintAttributes
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.selvovex.appointmentsplanner.reports.tabs.exports.FieldsAdapter
import net.selvovex.appointmentsplanner.reports.tabs.exports.StateVO
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth

class ExportAppointmentsDialog : DialogFragment() {

    /**
     * Key under which the result bundle is posted; the show3 argument replaces it, and after
     * recreation the saved value replaces that.
     */
    private var requestKey: String = "export_appointments_generic"
    /**
     * Shown at the top of the layout and echoed back as result_header, with an empty string when
     * null.
     */
    private var headerText: String? = null

    /**
     * Does nothing when no InputMethodManager is available or no view is given; the view's window
     * token tells the service which window's keyboard to close.
     */
    private fun hideKeyboard(context: Context?, viewWithFocus: View?) {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (inputMethodManager != null && viewWithFocus != null) inputMethodManager.hideSoftInputFromWindow(viewWithFocus.windowToken, 0)
    }

    /**
     * Looks for the name in the app-private "exports" directory and creates the directory if it is
     * missing, so a name already used by an earlier export is refused.
     */
    private fun exportFileExists(fileName: String): Boolean {
        val directory = ContextWrapper(requireContext()).getDir("exports", Context.MODE_PRIVATE)
        val file = File(directory.toURI())
        if (!file.exists()) file.mkdirs()
        return File(file, fileName).exists()
    }

    private fun showKeyboard(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null && view != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupFormatSpinner(view: View) {
        val formats = mutableListOf<String>()
        // Each entry returned by this call gets one label, and the three known media sizes get
        // fixed ones. The same labels are both displayed and saved as lastPageFormat, so they are
        // what later opens match against.
        for (format in PdfConverter.getInstance().mediaSizes) {
            val localizedFormat = when {
                format == PrintAttributes.MediaSize.ISO_A3 -> "ISO_A3"
                format == PrintAttributes.MediaSize.ISO_A4 -> "ISO_A4"
                format == PrintAttributes.MediaSize.NA_LETTER -> "LETTER"
                else -> ""
            }
            formats.add(localizedFormat)
        }
        val adapter = ArrayAdapter(requireContext(), net.selvovex.appointmentsplanner.R.layout.spinner_item, formats)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner: Spinner = view.findViewById(net.selvovex.appointmentsplanner.R.id.pdfFormat)
        spinner.adapter = adapter
        var defaultSelection = 0
        val lastPageFormat = ApplicationPreferences.getInstance().lastPageFormat
        // The last match wins; if the saved format is null or not in the list, position 0 stays
        // selected.
        for ((pos, value) in formats.withIndex()) {
            if (value == lastPageFormat) defaultSelection = pos
        }
        spinner.setSelection(defaultSelection)
        // The selection is applied again in a posted runnable, so it runs once more after the
        // spinner is attached and laid out.
        spinner.post { spinner.setSelection(defaultSelection) }
    }

    private fun setupOrientationSpinner(view: View) {
        val spinner: Spinner = view.findViewById(net.selvovex.appointmentsplanner.R.id.pdfOrientation)
        var defaultSelection = 0
        val lastOrientation = ApplicationPreferences.getInstance().lastPageOrientation
        requireActivity().resources.getStringArray(net.selvovex.appointmentsplanner.R.array.export_print_orientations).forEachIndexed { pos, value ->
            if (value == lastOrientation) defaultSelection = pos
        }

        val adapter = ArrayAdapter(
                requireContext(),
                net.selvovex.appointmentsplanner.R.layout.spinner_item,
                requireActivity().resources.getStringArray(net.selvovex.appointmentsplanner.R.array.export_print_orientations))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(defaultSelection)
        spinner.post { spinner.setSelection(defaultSelection) }
    }

    /**
     * Five fields are always offered; the optional ones appear only when enabled in preferences,
     * and the price switch adds both price and totalAmount. Each pair holds the localized label
     * and the key used in results. A field starts checked when its key is in the saved
     * selectedFields set.
     */
    private fun setupFieldsSpinner(view: View) {
        val spinner: Spinner = view.findViewById(net.selvovex.appointmentsplanner.R.id.listFields)

        val fields: MutableList<Pair<String, String>> = mutableListOf()
        fields.add(getString(net.selvovex.appointmentsplanner.R.string.name) to "name")
        fields.add(getString(net.selvovex.appointmentsplanner.R.string.number) to "number")
        fields.add(getString(net.selvovex.appointmentsplanner.R.string.date) to "date")
        fields.add(getString(net.selvovex.appointmentsplanner.R.string.hour) to "hour")
        fields.add(getString(net.selvovex.appointmentsplanner.R.string.description) to "description")
        if (ApplicationPreferences.getInstance().isShowColorField) fields.add(getString(net.selvovex.appointmentsplanner.R.string.service) to "service")
        if (ApplicationPreferences.getInstance().isShowNotesField) fields.add(getString(net.selvovex.appointmentsplanner.R.string.notes) to "notes")
        if (ApplicationPreferences.getInstance().isShowPriceField) {
            fields.add(getString(net.selvovex.appointmentsplanner.R.string.price) to "price")
            fields.add(getString(net.selvovex.appointmentsplanner.R.string.total_amount) to "totalAmount")
        }
        if (ApplicationPreferences.getInstance().isShowStatusField) fields.add(getString(net.selvovex.appointmentsplanner.R.string.status) to "status")
        if (ApplicationPreferences.getInstance().isShowAddress) fields.add(getString(net.selvovex.appointmentsplanner.R.string.address) to "address")

        val list = mutableListOf<StateVO>()
        val selectedFields = ApplicationPreferences.getInstance().selectedFields

        for (i in fields.indices) {
            list.add(StateVO().apply { label = fields[i].first; value = fields[i].second; isSelected = selectedFields.contains(fields[i].second) })
        }
        // The adapter owns the StateVO list whose selected flags exportAppointments and
        // onSaveInstanceState read back.
        spinner.adapter = FieldsAdapter(requireActivity(), 0, list)
    }

    private fun setupExtensionSpinner(view: View) {
        val spinner: Spinner = view.findViewById(net.selvovex.appointmentsplanner.R.id.pdfExtension)
        // Page options are only shown for the first extension (pdf)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(av: AdapterView<*>?, v: View?, i: Int, l: Long) {
                // view here is the inflated dialog layout captured from the enclosing method, not
                // the row view v.
                if (i == 0) {
                    view.findViewById<View>(net.selvovex.appointmentsplanner.R.id.pdfFormatText).visibility = View.VISIBLE
                    view.findViewById<View>(net.selvovex.appointmentsplanner.R.id.pdfFormatLayout).visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(net.selvovex.appointmentsplanner.R.id.pdfFormatText).visibility = View.GONE
                    view.findViewById<View>(net.selvovex.appointmentsplanner.R.id.pdfFormatLayout).visibility = View.GONE
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) { }
        }

        var defaultSelection = 0
        val lastExportExtension = ApplicationPreferences.getInstance().lastExportExtension
        requireActivity().resources.getStringArray(net.selvovex.appointmentsplanner.R.array.export_extensions).forEachIndexed { pos, value ->
            if (value == lastExportExtension) defaultSelection = pos
        }

        val adapter = ArrayAdapter(requireContext(), net.selvovex.appointmentsplanner.R.layout.spinner_item, requireActivity().resources.getStringArray(net.selvovex.appointmentsplanner.R.array.export_extensions))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(defaultSelection)
        spinner.post { spinner.setSelection(defaultSelection) }
    }

    private fun onShowDialog(alertDialog: AlertDialog, dialog: ExportAppointmentsDialog, view: View, dialogInterface: DialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            onExportClick(dialog, view, alertDialog, it)
        }
    }

    private fun onExportClick(dialog: ExportAppointmentsDialog, view: View, alertDialog: AlertDialog, v: View) {
        dialog.exportAppointments(view, alertDialog)
    }

    private fun onNegativeClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }

    private fun onPositiveClick(dialog: ExportAppointmentsDialog, fileNameView: EditText, dialogInterface: DialogInterface, i: Int) {
        dialog.hideKeyboard(dialog.requireActivity(), fileNameView)
    }

    private fun onTextClick(dialog: ExportAppointmentsDialog, v: View) {
        dialog.showKeyboard(v.context, v)
    }

    private fun onTextFocusChange(dialog: ExportAppointmentsDialog, v: View, hasFocus: Boolean) {
        if (hasFocus) dialog.showKeyboard(v.context, v) else dialog.hideKeyboard(v.context, v)
    }

    /**
     * Checks run in order: empty name, then no field chosen, then an existing file with the same
     * name. Each failure shows a toast and returns without dismissing, which works only because
     * onShowDialog took over the button.
     */
    private fun exportAppointments(view: View, dialog: Dialog) {
        val edtName: EditText = view.findViewById(net.selvovex.appointmentsplanner.R.id.pdfName)
        val fieldsSpinner: Spinner = view.findViewById(net.selvovex.appointmentsplanner.R.id.listFields)
        val fieldsAdapter = fieldsSpinner.adapter as FieldsAdapter

        // Stays true only when no field is selected, which triggers the pleaseChooseFields toast.
        var checked = true
        fieldsAdapter.items.forEach { if (it.isSelected) checked = false }

        hideKeyboard(requireActivity(), edtName)

        if (edtName.text.toString().isEmpty()) {
            Toast.makeText(requireActivity(), getString(net.selvovex.appointmentsplanner.R.string.pleaseInsertName), Toast.LENGTH_SHORT).show()
            return
        } else if (checked) {
            Toast.makeText(requireActivity(), getString(net.selvovex.appointmentsplanner.R.string.pleaseChooseFields), Toast.LENGTH_SHORT).show()
            return
        }

        // The spinner position indexes this fixed list, so the export_extensions array must list
        // the same six extensions in this order, with pdf first.
        val extension = listOf("pdf", "csv", "html", "txt", "json", "tsv")[view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfExtension).selectedItemPosition]
        // Example: name Clients with csv selected yields "Clients dd-MMM-yyyy.csv" with English
        // month abbreviations. Because the date has day precision, the existence check allows one
        // export per name per day.
        val fileName = "${edtName.text} ${SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date())}.$extension"

        if (exportFileExists(fileName)) {
            Toast.makeText(requireActivity(), getString(net.selvovex.appointmentsplanner.R.string.fileNameExists), Toast.LENGTH_SHORT).show()
            return
        }

        // Unselected items map to blank strings that are then dropped, and the set removes
        // duplicate keys.
        val selectedFields = fieldsAdapter.items.map { if (it.isSelected) it.value else "" }.filter { it.isNotEmpty() }.toSet()
        ApplicationPreferences.getInstance().selectedFields = selectedFields

        // Stored as the displayed labels that the setup methods compare against next time. The
        // format is saved even when a non-pdf extension has hidden the format block.
        ApplicationPreferences.getInstance().lastPageOrientation = view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfOrientation).selectedItem?.toString()
        ApplicationPreferences.getInstance().lastPageFormat = view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfFormat).selectedItem?.toString()
        ApplicationPreferences.getInstance().lastExportExtension = view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfExtension).selectedItem?.toString()
        // The chosen size reaches the converter: the format spinner lists its media sizes in order,
        // and any orientation but the first is landscape.
        val mediaSize = PdfConverter.getInstance().mediaSizes[view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfFormat).selectedItemPosition]
        PdfConverter.getInstance().setMediaSize(if (view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.pdfOrientation).selectedItemPosition == 0) mediaSize else mediaSize.asLandscape())

        // The caller's listener, registered for requestKey on the FragmentManager this dialog was
        // shown with, receives these values. Its field list keeps adapter order, unlike the set
        // saved to preferences.
        val bundle = Bundle()
        bundle.putString("result_filename", fileName)
        bundle.putString("result_extension", extension)
        bundle.putString("result_header", headerText ?: "")
        bundle.putStringArrayList(
            "result_selected_fields",
            ArrayList(fieldsAdapter.items.filter { it.isSelected }.map { it.value })
        )
        parentFragmentManager.setFragmentResult(requestKey, bundle)

        dialog.dismiss()
    }

    /**
     * Name and checked field keys come from the live dialog and are skipped when the dialog or its
     * views are unavailable. The extension, orientation and format saved here come from
     * preferences, which hold the values of the last successful export.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("state_request_key", requestKey)
        outState.putString("state_header_text", headerText)
        val d = dialog
        val fileNameView = d?.findViewById<EditText>(net.selvovex.appointmentsplanner.R.id.pdfName)
        val fileName = fileNameView?.text?.toString()
        if (fileName != null) outState.putString("state_filename", fileName)
        val fieldsSpinner = d?.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.listFields)
        val adapter = fieldsSpinner?.adapter as? FieldsAdapter
        if (adapter != null) {
            val selectedValues = adapter.items.filter { it.isSelected }.map { it.value }
            outState.putStringArrayList("state_selected_fields", ArrayList(selectedValues))
        }
        outState.putString("state_extension", ApplicationPreferences.getInstance().lastExportExtension)
        outState.putString("state_page_orientation", ApplicationPreferences.getInstance().lastPageOrientation)
        outState.putString("state_page_format", ApplicationPreferences.getInstance().lastPageFormat)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments set the initial key and header; saved state, when present, takes priority over
        // them.
        if (arguments != null) {
            requestKey = requireArguments().getString("arg_request_key", "export_appointments_generic")
            headerText = requireArguments().getString("arg_header_text")
        }
        if (savedInstanceState != null) {
            requestKey = savedInstanceState.getString("state_request_key", requestKey)
            headerText = savedInstanceState.getString("state_header_text", headerText)
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setCancelable(true)

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(net.selvovex.appointmentsplanner.R.layout.export_data_layout, null)
        // Spinners are filled before saved state is applied, so a restored name and restored field
        // checks overwrite the preference-based defaults.
        setupOrientationSpinner(view)
        setupFormatSpinner(view)
        setupExtensionSpinner(view)
        setupFieldsSpinner(view)

        val dialog: ExportAppointmentsDialog = this
        val textClickListener = View.OnClickListener { onTextClick(dialog, it) }
        val textFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onTextFocusChange(dialog, v, hasFocus) }

        val fileNameView: EditText = view.findViewById(net.selvovex.appointmentsplanner.R.id.pdfName)
        fileNameView.setOnClickListener(textClickListener)
        fileNameView.setOnFocusChangeListener(textFocusChangeListener)
        view.findViewById<TextView>(net.selvovex.appointmentsplanner.R.id.headerText).text = headerText ?: ""

        if (savedInstanceState != null) {
            fileNameView.setText(savedInstanceState.getString("state_filename", ""))
            // A missing list restores with every field unchecked.
            val savedFields = savedInstanceState.getStringArrayList("state_selected_fields") ?: arrayListOf()
            val fieldsSpinner = view.findViewById<Spinner>(net.selvovex.appointmentsplanner.R.id.listFields)
            val adapter = fieldsSpinner.adapter as FieldsAdapter
            adapter.items.forEach { item ->
                item.isSelected = savedFields.contains(item.value)
            }
        }

        builder.setView(view)
        builder.setPositiveButton(net.selvovex.appointmentsplanner.R.string.export, DialogInterface.OnClickListener { dialogInterface, i -> onPositiveClick(dialog, fileNameView, dialogInterface, i) })
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialogInterface, i -> onNegativeClick(dialogInterface, i) })
        val alertDialog: AlertDialog = builder.create()
        // getButton returns the real button only once the dialog is shown, so the override is
        // installed from the show listener.
        alertDialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface -> onShowDialog(alertDialog, dialog, view, dialogInterface) })

        return alertDialog
    }

    companion object {
        /**
         * Callers register a fragment result listener for requestKey on fragmentManager to receive
         * the export settings; the dialog uses a fixed fragment tag.
         */
        fun show3(fragmentManager: FragmentManager, requestKey: String, headerText: String) {
            val dialog = ExportAppointmentsDialog()
            val args = Bundle()
            args.putString("arg_request_key", requestKey)
            args.putString("arg_header_text", headerText)
            dialog.arguments = args
            dialog.show(fragmentManager, "ExportAppointmentsDialog")
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, after the dialog's window has been created, so the width cap is
        // applied to the live window.
        setDialogMaxWidth()
    }
}
