/*
 * Lets the user edit one service entry: its label, color, duration in seconds, and price with a
 * currency. The companion show method sets the item, the callback and two flags on a new instance.
 * onCreateDialog fills the working state from the saved bundle or the item, inflates the layout
 * and wires the rows. Duration comes back through a fragment-result listener that onStart
 * registers and onStop clears, while price arrives through a lambda. Color goes through a nested
 * picker whose HSV sliders and hex field share one HSV array. OK delivers the edits to both the
 * callback and the "edit_service_result" fragment result, and cancel uses both the callback and
 * "edit_service_cancel".
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.LastAppointmentDBHelper
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.normalizeHexColor
import net.selvovex.appointmentsplanner.utils.setDialogMaxWidth
import java.util.Locale
import kotlin.math.roundToInt

class EditServiceDialog : DialogFragment() {

    /**
     * Read once when the fragment is constructed. When true, the price text is masked and the
     * price rows get no click listeners.
     */
    private val hidePrice = ApplicationPreferences.getInstance().isPriceConfidential()
    private var rootView: View? = null
    private var durationText: TextView? = null
    private var durationPlaceholder: View? = null
    private var durationSetView: View? = null
    private var priceText: TextView? = null
    private var pricePlaceholder: View? = null
    private var priceSetView: View? = null
    /**
     * The entry being edited. show assigns it directly rather than through arguments, so after
     * recreation it exists only if onCreateDialog can rebuild it from the keys that
     * onSaveInstanceState writes. selectColor writes the chosen color into it.
     */
    private var colorLabelItem: ColorLabelCloudItem? = null
    /**
     * Duration in seconds. Null means unset, and updateDurationView and the OK handler turn any
     * value under 60 into null.
     */
    private var duration: Long? = null
    /**
     * Null or non-negative. Restoring maps the -1.0 default back to null, and the views treat a
     * negative value as unset.
     */
    private var price: Double? = null
    private var priceCurrency: String? = null
    private var labelEdit: EditText? = null
    /**
     * Not saved in the bundle, so after the fragment is recreated this is null and only the
     * fragment results reach a listener.
     */
    private var callback: EditColorLabelCallback? = null
    private var alertDialog: AlertDialog? = null
    /**
     * The normalized hex the user has currently chosen. It is what OK reports when color editing
     * is allowed.
     */
    private var selectedColor: String? = null
    private var colorRow: View? = null
    private var colorPreview: View? = null
    private var colorHexText: TextView? = null
    private var colorNameText: TextView? = null
    private var colorEditIcon: View? = null
    private var allowColorEditing = true
    /**
     * The color the item had when the dialog opened. OK reports it when color editing is off, and
     * the "used by" hints skip it so the service's own color is never flagged.
     */
    private var originalColor: String? = null
    /**
     * One-shot flag. The dialog's show listener clears it before opening the picker, so the picker
     * opens automatically at most once.
     */
    private var launchColorPicker = false

    interface EditColorLabelCallback {
        /**
         * label is null when the field is empty, and priceCurrency is null whenever price is null.
         */
        fun onResult(label: String?, color: String?, duration: Long?, price: Double?, priceCurrency: String?)
        fun onCancel()
    }

    companion object {
        private const val DEFAULT_COLOR = "#9FA8DA"

        /**
         * Does nothing when manager is null. The fields are assigned on the instance before show,
         * under the tag "EditColorLabelDialog".
         */
        fun show(manager: FragmentManager?, colorLabelCloudItem: ColorLabelCloudItem, callback: EditColorLabelCallback?, allowColorEditing: Boolean = true, launchColorPicker: Boolean = false) {
            if (manager == null) return
            val dialog = EditServiceDialog()
            dialog.colorLabelItem = colorLabelCloudItem
            dialog.callback = callback
            dialog.allowColorEditing = allowColorEditing
            dialog.launchColorPicker = launchColorPicker
            dialog.show(manager, "EditColorLabelDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        setDialogMaxWidth()
    }

    /**
     * Writes two groups of keys: the current edits, and the item's original fields under "color"
     * and "original_*". Null values are skipped, and onCreateDialog reads numbers with a -1
     * default so a missing key comes back as null. Colors are stored only in normalized form, so
     * an invalid one is simply omitted.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        duration?.let { outState.putLong("duration", it) }
        price?.let { outState.putDouble("price", it) }
        priceCurrency?.let { outState.putString("price_currency", it) }
        labelEdit?.text?.toString()?.let { outState.putString("label_text", it) }
        sanitizeColor(selectedColor)?.let { color -> outState.putString("selected_color", color) }
        sanitizeColor(originalColor)?.let { color -> outState.putString("original_color", color) }
        outState.putBoolean("allow_color_editing", allowColorEditing)
        outState.putBoolean("launch_color_picker", launchColorPicker)
        colorLabelItem?.let { item ->
            item.color?.let { outState.putString("color", it) }
            item.label?.let { outState.putString("original_label", it) }
            item.duration?.let { outState.putLong("original_duration", it) }
            item.price?.let { outState.putDouble("original_price", it) }
            item.priceCurrency?.let { outState.putString("original_price_currency", it) }
        }
    }

    override fun onStart() {
        super.onStart()

        // The picker result is hours and minutes, converted here to seconds. For example, 1 h 30
        // min gives 3600 + 1800 = 5400. The view refresh runs only once onCreateDialog has looked
        // up all three duration views.
        parentFragmentManager.setFragmentResultListener("time_picker_service_duration", this) { _, bundle ->
            val (_, hours, minutes) = RNewTimePickerDialog.fromBundle(bundle)
            duration = hours * 3600L + minutes * 60L
            if (durationText != null && durationPlaceholder != null && durationSetView != null)
                updateDurationView()
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors the registration in onStart, so results only arrive while the fragment is
        // started.
        parentFragmentManager.clearFragmentResultListener("time_picker_service_duration")
    }

    /**
     * Normalizes first, so a picked 0 h 0 min (0 s) becomes null and shows the placeholder.
     * Otherwise the seconds are formatted as milliseconds, e.g. 5400 becomes 5,400,000.
     */
    private fun updateDurationView() {
        if (duration == null || duration!! < 60)
            duration = null

        val durationValue = duration ?: -1L
        if (durationValue < 0) {
            durationText?.text = requireActivity().getString(R.string.no_data_dots)
            durationPlaceholder?.visibility = View.VISIBLE
            durationSetView?.visibility = View.GONE
        } else {
            durationText?.text = Utils.formatDurationMillis(requireActivity(), durationValue * 1000L)
            durationPlaceholder?.visibility = View.GONE
            durationSetView?.visibility = View.VISIBLE
        }
    }

    private fun updatePriceView() {
        // A null price maps to -1.0, so the unset branch covers both null and negative values.
        if ((price ?: -1.0) < 0) {
            priceText?.text = getString(R.string.no_price_data_dots)
            pricePlaceholder?.visibility = View.VISIBLE
            priceSetView?.visibility = View.GONE
        } else {
            priceText?.text = "$priceCurrency $price"
            pricePlaceholder?.visibility = View.GONE
            priceSetView?.visibility = View.VISIBLE
        }
        // Applied after the branch above, so hiding wins: the text is masked and both the
        // placeholder and the set view are gone whether or not a price exists.
        if (hidePrice) {
            priceText?.text = "*****"
            pricePlaceholder?.visibility = View.GONE
            priceSetView?.visibility = View.GONE
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Recreation path. Current edits are restored first, and the item is rebuilt from its
        // original fields only when the "color" key exists. Without that key the item stays null
        // here and is recreated from the selected color further down.
        if (savedInstanceState != null) {
            duration = savedInstanceState.getLong("duration", -1L).takeIf { it >= 0 }
            price = savedInstanceState.getDouble("price", -1.0).takeIf { it >= 0 }
            priceCurrency = savedInstanceState.getString("price_currency")
            allowColorEditing = savedInstanceState.getBoolean("allow_color_editing", allowColorEditing)
            launchColorPicker = savedInstanceState.getBoolean("launch_color_picker", launchColorPicker)
            val color = savedInstanceState.getString("color")
            val label = savedInstanceState.getString("original_label")
            val duration = savedInstanceState.getLong("original_duration", -1L).takeIf { it >= 0 }
            val price = savedInstanceState.getDouble("original_price", -1.0).takeIf { it >= 0 }
            val priceCurrency = savedInstanceState.getString("original_price_currency")
            if (color != null) {
                colorLabelItem = ColorLabelCloudItem(color).apply {
                    this.label = label
                    this.duration = duration
                    this.price = price
                    this.priceCurrency = priceCurrency
                }
            }
        }

        // Item values are copied only on first creation. After recreation a null means the user
        // had cleared the value, so it must not be refilled.
        if (duration == null && savedInstanceState == null)
            duration = colorLabelItem?.duration

        if (price == null && savedInstanceState == null)
            price = colorLabelItem?.price

        if (priceCurrency == null && savedInstanceState == null)
            // With no currency on the item, the currency of the last stored appointment is used,
            // if there is one.
            priceCurrency = colorLabelItem?.priceCurrency ?: LastAppointmentDBHelper.getInstance().lastAppointment?.currency


        if (selectedColor == null && savedInstanceState != null)
            selectedColor = savedInstanceState.getString("selected_color")

        if (originalColor == null && savedInstanceState != null)
            originalColor = savedInstanceState.getString("original_color")

        if (selectedColor == null)
            selectedColor = sanitizeColor(colorLabelItem?.color)

        if (colorLabelItem == null)
            colorLabelItem = ColorLabelCloudItem(selectedColor ?: DEFAULT_COLOR)

        if (selectedColor == null)
            selectedColor = sanitizeColor(colorLabelItem?.color)

        if (selectedColor == null)
            selectedColor = DEFAULT_COLOR

        selectedColor = sanitizeColor(selectedColor) ?: DEFAULT_COLOR

        if (originalColor == null)
            originalColor = colorLabelItem?.color ?: selectedColor

        // The item's color is replaced by its normalized form, or by selectedColor when
        // normalization fails.
        colorLabelItem?.let { it.color = sanitizeColor(it.color) ?: selectedColor }

        // Inflated without a parent. The AlertDialog set up below hosts the view.
        rootView = requireActivity().layoutInflater.inflate(R.layout.dialog_service_edit, null)
        labelEdit = rootView?.findViewById(R.id.labelEdit)
        labelEdit?.requestFocus()
        // After recreation the typed text wins over the item's label. The item label is used only
        // when no text was saved.
        val labelText = if (savedInstanceState != null) savedInstanceState.getString("label_text") ?: colorLabelItem?.label else colorLabelItem?.label
        if (labelText != null) {
            labelEdit?.setText(labelText)
            // Sets the text again once the view has been posted, and moves the cursor to the end
            // of any non-empty label.
            labelEdit?.post {
                labelEdit?.setText(labelText)
                if (labelText.isNotEmpty()) labelEdit?.setSelection(labelText.length)
            }
        }

        durationPlaceholder = rootView?.findViewById(R.id.setDurationPlaceholder)
        durationSetView = rootView?.findViewById(R.id.setDurationView)
        // Tapping the shown duration clears it, switching the row back to the placeholder.
        durationSetView?.setOnClickListener { duration = null; updateDurationView() }
        colorRow = rootView?.findViewById(R.id.colorRow)
        colorPreview = rootView?.findViewById(R.id.colorPreview)
        colorHexText = rootView?.findViewById(R.id.colorHexText)
        colorNameText = rootView?.findViewById(R.id.colorNameText)
        colorEditIcon = rootView?.findViewById(R.id.editColorIcon)
        val colorClickListener = View.OnClickListener {
            openColorPicker()
        }
        // When editing is off, the row is disabled, the edit icon is hidden and both click
        // listeners are removed, so openColorPicker cannot be reached from here.
        if (allowColorEditing) {
            colorRow?.isEnabled = true
            colorRow?.isClickable = true
            colorRow?.setOnClickListener(colorClickListener)
            colorEditIcon?.visibility = View.VISIBLE
            colorEditIcon?.isEnabled = true
            colorEditIcon?.setOnClickListener(colorClickListener)
        } else {
            colorRow?.isEnabled = false
            colorRow?.isClickable = false
            colorEditIcon?.visibility = View.GONE
            colorEditIcon?.isEnabled = false
            colorRow?.setOnClickListener(null)
            colorEditIcon?.setOnClickListener(null)
        }
        // Refreshes the preview swatch, hex text and usage hint, and writes the color into the
        // item.
        selectColor(selectedColor ?: DEFAULT_COLOR)

        pricePlaceholder = rootView?.findViewById(R.id.setPricePlaceholder)
        priceSetView = rootView?.findViewById(R.id.setPriceView)
        // Tapping the shown price clears it, and the currency is kept for the next entry.
        priceSetView?.setOnClickListener { price = null; updatePriceView() }
        priceText = rootView?.findViewById(R.id.priceText)
        durationText = rootView?.findViewById(R.id.durationText)
        updateDurationView()
        updatePriceView()

        // An unset duration opens the picker at 0 h 0 min. The chosen time comes back through the
        // listener registered in onStart under the same key.
        val durationClickListener = View.OnClickListener {
            val d = duration ?: 0L
            val pair = Utils.splitToHoursMinutes(d)
            RNewTimePickerDialog.showWithHourMinute(requireActivity().supportFragmentManager, "time_picker_service_duration", requireActivity().getString(R.string.duration), pair.first.toInt(), pair.second.toInt(), ApplicationPreferences.getInstance().is24HourFormat, false)
        }
        rootView?.findViewById<View?>(R.id.durationContainerLayout)?.setOnClickListener(durationClickListener)
        durationPlaceholder?.setOnClickListener(durationClickListener)
        rootView?.findViewById<View?>(R.id.durationInfo)?.setOnClickListener { InfoDialog.showTitledMessage(activity, activity?.getString(R.string.duration_textual_hints), activity?.getString(R.string.duration_hints_message)) }

        val priceClickListener = View.OnClickListener {
            // An unset price opens the price dialog at 0.0. Its lambda writes both price and
            // currency straight into the fields.
            SetPriceDialog.show(requireActivity().supportFragmentManager, price ?: 0.0, priceCurrency) { newPrice, newCurrency ->
                price = newPrice
                priceCurrency = newCurrency
                updatePriceView()
            }
        }
        if (!hidePrice) {
            pricePlaceholder?.setOnClickListener(priceClickListener)
            rootView?.findViewById<View?>(R.id.priceContainerLayout)?.setOnClickListener(priceClickListener)
        }

        val builder = AlertDialog.Builder(requireActivity())
        // The empty positive handler only creates the button. The show listener below replaces its
        // click handling, so the dialog closes only through the explicit dismiss after the results
        // are sent.
        builder.setView(rootView)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                callback?.onCancel()
                // The negative button reports cancellation through both channels, like the cancel
                // listener further down.
                parentFragmentManager.setFragmentResult("edit_service_cancel", Bundle.EMPTY)
            }
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The same rule as updateDurationView: anything under 60 seconds is sent as unset.
                if (duration != null && duration!! < 60) {
                    duration = null
                }
                // With editing off, the original color is reported, so a color chosen earlier is
                // ignored. A color that cannot be normalized falls back to the item's current
                // color.
                val newColor = if (allowColorEditing) sanitizeColor(selectedColor) else sanitizeColor(originalColor)
                // The label is null when the field is empty, and the currency is sent only
                // alongside a non-negative price. The callback below receives the same values.
                val result = bundleOf("result_label" to if (labelEdit?.text?.toString()?.isNotEmpty() == true) labelEdit?.text?.toString() else null,
                    "result_color" to (newColor ?: colorLabelItem?.color),
                    "result_duration" to duration,
                    "result_price" to price,
                    "result_price_currency" to if (price != null && price!! >= 0) priceCurrency else null)
                // The item is updated before the callback runs, so a callback that reads the item
                // sees the final color.
                colorLabelItem?.color = newColor ?: colorLabelItem?.color
                callback?.onResult(if (labelEdit?.text?.toString()?.isNotEmpty() == true) labelEdit?.text?.toString() else null,
                    newColor ?: colorLabelItem?.color,
                    duration,
                    price,
                    if (price != null && price!! >= 0) priceCurrency else null)
                // Sent after the callback and just before dismiss. Both listeners get the result
                // once per OK press.
                parentFragmentManager.setFragmentResult("edit_service_result", result)
                alertDialog!!.dismiss()
            }
            if (allowColorEditing && launchColorPicker) {
                // Posted so the picker opens after the dialog has shown. The flag is cleared first
                // so a later show does not open it again.
                colorRow?.post {
                    launchColorPicker = false
                    openColorPicker()
                }
            }
        }
        // Covers back presses and outside touches. Both report cancellation the same way the
        // negative button does.
        alertDialog!!.setOnCancelListener {
            callback?.onCancel()
            parentFragmentManager.setFragmentResult("edit_service_cancel", Bundle.EMPTY)
        }
        // Asks for the keyboard to stay visible while the label field has focus. Any failure here,
        // including a null window, is printed and otherwise ignored, and the dialog is still
        // returned.
        try {
            alertDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            labelEdit?.requestFocus()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return alertDialog!!
    }

    /**
     * Wraps normalizeHexColor, turning an IllegalArgumentException into null. Other exceptions
     * still propagate.
     */
    private fun sanitizeColor(raw: String?): String? {
        return try {
            raw.normalizeHexColor()
        } catch (ex: IllegalArgumentException) {
            null
        }
    }

    private fun checkColor(raw: String?): String? = sanitizeColor(raw)

    // Stores the chosen color on the dialog state and the edited item, then refreshes the preview row.
    private fun selectColor(color: String) {
        val safeColor = sanitizeColor(color) ?: return
        selectedColor = safeColor
        colorLabelItem?.color = safeColor
        applyColorPreview(safeColor)
    }

    // Returns a hint when another saved service already uses this color, or null.
    private fun resolveColorName(raw: String?): String? {
        // The item's own original color never gets a hint. Lookup tries the exact map key first,
        // then the first key that matches ignoring case.
        val color = sanitizeColor(raw) ?: return null
        val original = sanitizeColor(originalColor)
        if (original != null && color.equals(original, ignoreCase = true)) {
            return null
        }

        val cloudMap = ApplicationPreferences.getInstance().getColorLabelsForGroup()
        val item = cloudMap[color]
            ?: cloudMap.entries.firstOrNull { it.key?.equals(color, ignoreCase = true) == true }?.value
            ?: return null
        // Compared by identity, so a hint is skipped only when the map entry is the very object
        // being edited.
        if (item === colorLabelItem) return null
        val label = item.label?.takeIf { it.isNotBlank() }
        return if (label != null) {
            getString(R.string.useful_colors_part_service_for_workflows_color_usedby_named, label)
        } else {
            getString(R.string.useful_colors_part_service_for_workflows_color_usedby_other)
        }
    }

    private fun formatHex(color: Int): String {
        // The mask drops the alpha byte and the result is always six uppercase digits. For
        // example, 0xFF123456 gives "#123456".
        return String.format("#%06X", (0xFFFFFF and color)).uppercase(Locale.US)
    }

    /**
     * An invalid color falls back to DEFAULT_COLOR. A selected swatch gets a 3 dp inverse-colored
     * ring, and an unselected one gets a 1 dp ring in the card color.
     */
    private fun createSwatchDrawable(context: Context, color: String?, selected: Boolean): GradientDrawable {
        val safeColor = sanitizeColor(color) ?: DEFAULT_COLOR
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            try {
                setColor(Color.parseColor(safeColor))
            } catch (e: IllegalArgumentException) {
                setColor(Color.TRANSPARENT)
            }
            val strokeColor = if (selected) R.color.background_color_invert else R.color.dialog_edit_group_card_bgcolor
            setStroke(Utils.dpToPx(context, if (selected) 3 else 1), ContextCompat.getColor(context, strokeColor))
        }
    }

    /**
     * Does nothing if the preview view is missing or the color is invalid. mutate() gives this
     * view its own drawable state, so a background loaded from resources elsewhere is not
     * recolored too.
     */
    private fun applyColorPreview(color: String?) {
        val view = colorPreview ?: return
        val safeColor = sanitizeColor(color) ?: return
        val drawable = (view.background as? GradientDrawable)?.mutate() as? GradientDrawable ?: GradientDrawable().apply {
            shape = GradientDrawable.OVAL
        }
        try {
            drawable.setColor(Color.parseColor(safeColor))
        } catch (e: IllegalArgumentException) {
            drawable.setColor(Color.TRANSPARENT)
        }
        drawable.setStroke(Utils.dpToPx(requireContext(), 1), ContextCompat.getColor(requireContext(), R.color.dialog_edit_group_card_bgcolor))
        view.background = drawable
        colorHexText?.text = safeColor
        updateColorNameLabel(safeColor)
    }

    /**
     * Hides and clears the label whenever resolveColorName finds no other service using the color.
     */
    private fun updateColorNameLabel(color: String?) {
        val textView = colorNameText ?: return
        val name = color?.let { resolveColorName(it) }
        if (name.isNullOrBlank()) {
            textView.visibility = View.GONE
            textView.text = ""
        } else {
            textView.visibility = View.VISIBLE
            textView.text = name
        }
    }

    /**
     * Blank text counts as no text: the view is hidden and cleared.
     */
    private fun setTextOrHide(view: TextView, text: String?) {
        if (text.isNullOrBlank()) {
            view.visibility = View.GONE
            view.text = ""
            return
        }
        view.visibility = View.VISIBLE
        view.text = text
    }

    private fun setPreviewBackground(view: View, color: String?) {
        view.background = createSwatchDrawable(view.context, color, false)
    }

    private fun createHueGradient(context: Context): GradientDrawable {
        // Seven stops 60 degrees apart at full saturation and value. The strip starts and ends on
        // the same hue, since 0 and 360 degrees coincide.
        val hues = floatArrayOf(0f, 60f, 120f, 180f, 240f, 300f, 360f)
        val colors = hues.map { Color.HSVToColor(floatArrayOf(it, 1f, 1f)) }.toIntArray()
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            cornerRadius = Utils.dpToPx(context, 4).toFloat()
        }
    }

    /**
     * Runs from saturation 0 to 1 at the current hue and value. With a value of 0, both ends and
     * the whole strip are black.
     */
    private fun createSaturationGradient(context: Context, hue: Float, value: Float): GradientDrawable {
        val start = Color.HSVToColor(floatArrayOf(hue, 0f, value.coerceIn(0f, 1f)))
        val end = Color.HSVToColor(floatArrayOf(hue, 1f, value.coerceIn(0f, 1f)))
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end)).apply {
            cornerRadius = Utils.dpToPx(context, 4).toFloat()
        }
    }

    /**
     * Runs from black (value 0) to full brightness at the current hue and saturation.
     */
    private fun createValueGradient(context: Context, hue: Float, saturation: Float): GradientDrawable {
        val start = Color.HSVToColor(floatArrayOf(hue, saturation.coerceIn(0f, 1f), 0f))
        val end = Color.HSVToColor(floatArrayOf(hue, saturation.coerceIn(0f, 1f), 1f))
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end)).apply {
            cornerRadius = Utils.dpToPx(context, 4).toFloat()
        }
    }

    private fun openColorPicker() {
        // Also rechecks the editing flag, because the auto-launch path calls this directly.
        if (!allowColorEditing || !isAdded) return
        showFullSpectrumPicker(selectedColor) { color ->
            selectColor(color)
        }
    }

    /**
     * Builds a separate picker dialog each time it is called. The HSV array is the single source
     * of truth: sliders write into it and updateFromHsv renders from it, while the hex field
     * parses into it through applyColor. onColorPicked is called only with a color sanitizeColor
     * accepts, and only when the user confirms.
     */
    private fun showFullSpectrumPicker(initialColor: String?, onColorPicked: (String) -> Unit) {
        if (!isAdded) return
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_full_spectrum_picker, null)
        val preview = view.findViewById<View>(R.id.fullSpectrumPreview)
        val codeInput = view.findViewById<AppCompatEditText>(R.id.fullSpectrumCodeInput)
        val errorView = view.findViewById<TextView>(R.id.fullSpectrumErrorText)
        val nameView = view.findViewById<TextView>(R.id.fullSpectrumNameText)
        val hueValueText = view.findViewById<TextView>(R.id.fullSpectrumHueValue)
        val satValueText = view.findViewById<TextView>(R.id.fullSpectrumSatValue)
        val valValueText = view.findViewById<TextView>(R.id.fullSpectrumValValue)
        // This is the original color, not the initial one. It is used only to suppress the hint
        // for the service's own color.
        val currentColor = sanitizeColor(originalColor)
        val hueBar = view.findViewById<View>(R.id.fullSpectrumHueBar)
        val saturationBar = view.findViewById<View>(R.id.fullSpectrumSaturationBar)
        val valueBar = view.findViewById<View>(R.id.fullSpectrumValueBar)
        val hueSeekBar = view.findViewById<AppCompatSeekBar>(R.id.fullSpectrumHueSeekBar)
        val saturationSeekBar = view.findViewById<AppCompatSeekBar>(R.id.fullSpectrumSaturationSeekBar)
        val valueSeekBar = view.findViewById<AppCompatSeekBar>(R.id.fullSpectrumValueSeekBar)

        // Input is forced to uppercase and capped at seven characters, room for '#' plus six hex
        // digits.
        codeInput.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(7))
        // Hue is in whole degrees from 0 to 360. Saturation and value are in percent from 0 to 100
        // and become 0.0 to 1.0 in the listener.
        hueSeekBar.max = 360
        saturationSeekBar.max = 100
        valueSeekBar.max = 100

        hueBar.background = createHueGradient(context)

        val currentHsv = FloatArray(3)
        // Falls back to DEFAULT_COLOR if the initial color is rejected by sanitizeColor or by
        // Color.parseColor.
        var initialValid = sanitizeColor(initialColor) ?: DEFAULT_COLOR
        try {
            Color.colorToHSV(Color.parseColor(initialValid), currentHsv)
        } catch (e: IllegalArgumentException) {
            Color.colorToHSV(Color.parseColor(DEFAULT_COLOR), currentHsv)
            initialValid = DEFAULT_COLOR
        }
        // Separate guards: one stops seek bar callbacks while bars are synced, one stops the text watcher while the code field is rewritten.
        var isUpdatingSeekBars = false
        var isUpdatingText = false
        var currentHex = initialValid
        var saveButton: Button? = null

        fun setSaveButtonEnabled(enabled: Boolean) {
            // saveButton stays null until the dialog is shown, so calls made before then change
            // nothing. The show listener sets the real state.
            saveButton?.isEnabled = enabled
        }

        // Renders everything from currentHsv. For example, hue 0, saturation 1, value 1 gives
        // "#FF0000". The field is rewritten under isUpdatingText, so the watcher does not parse
        // the text back.
        fun updateFromHsv() {
            val color = Color.HSVToColor(currentHsv)
            currentHex = formatHex(color)
            setPreviewBackground(preview, currentHex)
            isUpdatingText = true
            codeInput.setText(currentHex)
            codeInput.setSelection(codeInput.text?.length ?: 0)
            isUpdatingText = false
            setTextOrHide(errorView, null)
            showColorNameHint(currentColor, nameView, currentHex)
            hueValueText.text = getString(R.string.hue_value, currentHsv[0].roundToInt().coerceIn(0, 360).toString())
            satValueText.text = getString(R.string.saturation_value, (currentHsv[1] * 100f).roundToInt().coerceIn(0, 100).toString())
            valValueText.text = getString(R.string.saturation_value, (currentHsv[2] * 100f).roundToInt().coerceIn(0, 100).toString())
            saturationBar.background = createSaturationGradient(context, currentHsv[0], currentHsv[2])
            valueBar.background = createValueGradient(context, currentHsv[0], currentHsv[1])
            setSaveButtonEnabled(true)
        }

        // An empty field only disables save. Non-blank text that fails validation also shows the
        // error. The hint is hidden in both cases.
        fun refreshSaveState(hasInput: Boolean) {
            if (hasInput) {
                setTextOrHide(errorView, getString(R.string.invalid_color_value))
            } else {
                setTextOrHide(errorView, null)
            }
            showColorNameHint(currentColor, nameView, null)
            setSaveButtonEnabled(false)
        }

        fun applyColor(raw: String) {
            // Text that cannot be normalized or parsed leaves all state unchanged.
            val sanitized = checkColor(raw) ?: return
            val parsedHsv = FloatArray(3)
            try {
                Color.colorToHSV(Color.parseColor(sanitized), parsedHsv)
            } catch (e: IllegalArgumentException) {
                return
            }
            // The guard keeps onProgressChanged from overwriting currentHsv with rounded slider
            // values. For example, #808080 sets the sliders to 0, 0 and 50 while currentHsv keeps
            // the exact value of about 0.502.
            isUpdatingSeekBars = true
            hueSeekBar.progress = parsedHsv[0].roundToInt().coerceIn(0, hueSeekBar.max)
            saturationSeekBar.progress = (parsedHsv[1] * 100f).roundToInt().coerceIn(0, saturationSeekBar.max)
            valueSeekBar.progress = (parsedHsv[2] * 100f).roundToInt().coerceIn(0, valueSeekBar.max)
            isUpdatingSeekBars = false
            currentHsv[0] = parsedHsv[0]
            currentHsv[1] = parsedHsv[1]
            currentHsv[2] = parsedHsv[2]
            // updateFromHsv recomputes currentHex from the HSV values and rewrites the field in
            // "#RRGGBB" form.
            currentHex = sanitized
            updateFromHsv()
        }

        // Runs before the dialog is shown, so the save-button call inside it does nothing yet.
        applyColor(initialValid)

        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (isUpdatingSeekBars) return
                when (seekBar.id) {
                    // Each bar updates only its own channel. For example, value progress 50
                    // becomes 0.5, and then the whole view is re-rendered.
                    R.id.fullSpectrumHueSeekBar -> currentHsv[0] = progress.toFloat().coerceIn(0f, 360f)
                    R.id.fullSpectrumSaturationSeekBar -> currentHsv[1] = (progress / 100f).coerceIn(0f, 1f)
                    R.id.fullSpectrumValueSeekBar -> currentHsv[2] = (progress / 100f).coerceIn(0f, 1f)
                }
                updateFromHsv()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        }
        hueSeekBar.setOnSeekBarChangeListener(seekBarListener)
        saturationSeekBar.setOnSeekBarChangeListener(seekBarListener)
        valueSeekBar.setOnSeekBarChangeListener(seekBarListener)

        codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Rewrites made by updateFromHsv are ignored. Otherwise valid text is applied, and
                // any other text disables save.
                if (isUpdatingText) return
                val raw = s?.toString()
                val valid = checkColor(raw)
                if (valid != null) {
                    applyColor(valid)
                } else {
                    val hasInput = !raw.isNullOrBlank()
                    refreshSaveState(hasInput)
                }
            }
        })

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.edit_color_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            // Save is enabled only if the field already holds a valid color. An error appears only
            // for non-blank invalid text.
            saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val initialText = codeInput.text?.toString()
            val isValid = checkColor(initialText) != null
            setSaveButtonEnabled(isValid)
            if (!isValid && !initialText.isNullOrBlank()) {
                setTextOrHide(errorView, getString(R.string.invalid_color_value))
            }
            saveButton?.setOnClickListener {
                // The text is validated again on save, so only a color sanitizeColor accepts
                // reaches onColorPicked.
                val raw = codeInput.text?.toString()
                val hex = checkColor(raw)
                if (hex != null) {
                    onColorPicked(hex)
                    dialog.dismiss()
                } else {
                    val hasInput = !raw.isNullOrBlank()
                    refreshSaveState(hasInput)
                }
            }
            cancelButton.setOnClickListener {
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // Shows which service already uses the color, unless it is the service's own current color.
    private fun showColorNameHint(currentColor: String?, nameView: TextView, color: String?) {
        // A null currentColor means every color is looked up. A null color always hides the hint.
        val nameLabelText = if ((currentColor == null || !currentColor.equals(color, ignoreCase = true)) && color != null) {
            resolveColorName(color)
        } else {
            null
        }
        setTextOrHide(nameView, nameLabelText)
    }
}
