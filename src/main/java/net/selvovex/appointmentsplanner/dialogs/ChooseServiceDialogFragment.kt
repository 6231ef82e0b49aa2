/*
 * Shows a bottom sheet of service colour cards and returns the chosen colour both through
 * ChooseServiceDialogCallback and as a fragment result under requestKey with key "selected_color".
 * onCreateDialog builds the cards with setupColorLabels. Tapping a card returns its tag, while the
 * close button or cancelling returns prevColor. The edit icon on a card, or the add button, opens
 * EditServiceDialog, and its result goes through saveEditResult into persistColorLabel, which
 * stores the label locally for the default group or posts it to RCloudFirebase otherwise, then
 * refreshes the affected cards. currentEditColorTag, isCreatingNew and prevColor carry an edit
 * between these steps and are kept across recreation through onSaveInstanceState and onCreate.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.ServiceColorPalette
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * callback is a plain field set only in show(), so after the framework recreates the fragment it
 * is null, and only the fragment result with key "selected_color" reaches the caller.
 */
class ChooseServiceDialogFragment : DialogFragment() {

    interface ChooseServiceDialogCallback {
        fun onColorSelected(colorHex: String)
    }

    /**
     * Created in onCreateDialog; every selection and close path dismisses through it, and
     * collapseSheet reads its behavior.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Shown while askApplyColorToAppointments updates appointments, and hidden again when that
     * update reports back.
     */
    private var progressBar: ContentLoadingProgressBar? = null
    /**
     * Parent of the colour cards; it is null until onCreateDialog runs, so the card helpers return
     * early or do nothing before then.
     */
    private var cardsContainer: LinearLayout? = null
    /**
     * Kept so rebuildCardsWithClickListener can recreate all cards with the same selection
     * listener after a save.
     */
    private var cardClickListener: View.OnClickListener? = null

    // Estat d'edició
    private var currentEditColorTag: String? = null
    /**
     * True only while the editor opened by the add button is pending; saveEditResult passes it as
     * renamed, which forces every card to be rebuilt.
     */
    private var isCreatingNew: Boolean = false

    private var wasEditOpen: Boolean = false

    /**
     * Colour returned when the sheet is closed or cancelled; it starts from the "prev_color"
     * argument and is replaced by the colour of each saved edit.
     */
    private var prevColor: String = ""

    /**
     * Key under which the chosen colour is published with setFragmentResult; show() always passes
     * "choose_service_result".
     */
    private var requestKey: String = "choose_service_result"

    private var callback: ChooseServiceDialogCallback? = null

    // Amaga el preu a les cards si és confidencial
    private var maskPrice: Boolean = true

    /**
     * Asks whether the new price, currency and duration should be copied to existing appointments.
     * item.color must hold the colour those appointments currently use, which is why both callers
     * pass a copy with color set to oldColor.
     */
    private fun askApplyColorToAppointments(item: ColorLabelCloudItem) {
        val hostActivity = requireActivity()
        val title = null
        val content = requireActivity().getString(R.string.apply_new_values_to_existing_appointments)
        val btnText1 = requireActivity().getString(R.string.cancel)
        val btnText2 = requireActivity().getString(R.string.apply)
        // On accept the cards are hidden behind the progress bar until updateAppointmentsByColor
        // calls back; a non-null argument is an error message shown to the user, and the cards
        // return in either case.
        val onAccept: (View) -> Unit = {
            progressBar?.visibility = View.VISIBLE
            progressBar?.show( )
            cardsContainer?.visibility = View.INVISIBLE
            val manager = NewAppointmentsManager.getOrCreateInstance()
            manager.updateAppointmentsByColor(item.color!!, item.price, item.priceCurrency, item.duration) {
                if (it != null) {
                    InfoDialog.showTitledMessage(requireActivity(), requireActivity().getString(R.string.send_error), it)
                }

                cardsContainer?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                progressBar?.hide( )
            }
        }
        // title is null, so the dialog shows only the question with the cancel and apply buttons.
        YesNoDialog.showWithLabels(hostActivity, title, content, btnText1, btnText2, onAccept)
    }

    /**
     * prevColor is left untouched here, so closing the sheet after an edit still returns the last
     * saved colour.
     */
    private fun resetEditState() {
        currentEditColorTag = null
        wasEditOpen = false
        isCreatingNew = false
    }

    /**
     * Puts the sheet in the half-expanded state, with skipCollapsed so the collapsed state is
     * skipped when it is dragged down. It is called from both onStart and the show listener.
     */
    private fun collapseSheet() {
        if (!isAdded) return
        bottomSheetDialog?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    /**
     * Picks the colour a new service starts with: the first palette colour that has no stored item
     * or has an empty label. If every palette colour is labelled, it falls back to the first
     * palette colour, and with an empty palette to DEFAULT_COLOR. Example: with palette [A, B, C],
     * where A is labelled "Cut" and B has no label, the result is B.
     */
    private fun findFirstColorWithoutLabel(map: HashMap<String, ColorLabelCloudItem>): String {
        return ServiceColorPalette.getColors().firstOrNull { color ->
            val item = map[color]
            item == null || item.label.isNullOrEmpty()
        } ?: ServiceColorPalette.getColors().firstOrNull() ?: DEFAULT_COLOR
    }

    // Crea una CardView i la configura
    private fun createColorCard(item: ColorLabelCloudItem, listener: View.OnClickListener): View {
        // Inflated with cardsContainer as parent only for its layout params; the caller adds it to
        // the container.
        val card = requireActivity().layoutInflater.inflate(R.layout.layout_color_modal_field, cardsContainer, false) as CardView
        bindCardView(card, item, listener)
        return card
    }

    private fun onEditCancelled() {
        // Clears the check mark that was shown on the edited card while the editor was open.
        currentEditColorTag?.let { colorTag ->
            setCardSelected(colorTag, false)
        }
        resetEditState()
    }

    /**
     * Processa el resultat de l'edició
     */
    private fun handleEditResult(resultBundle: Bundle) {
        val label = resultBundle.getString("result_label")
        val colorValue = resultBundle.getString("result_color")
        // containsKey separates a missing duration or price from a stored zero. A missing value
        // becomes null and bindCardView hides it. Example: a bundle with result_price 0.0 gives
        // price 0.0, which is shown, while one without the key gives null.
        val duration = if(resultBundle.containsKey("result_duration")) resultBundle.getLong("result_duration") else null
        val price = if(resultBundle.containsKey("result_price")) resultBundle.getDouble("result_price") else null
        val priceCurrency = resultBundle.getString("result_price_currency")

        // Same path as the callback object passed to EditServiceDialog.show, so either route ends
        // in saveEditResult with currentEditColorTag as the colour being edited.
        saveEditResult(label, colorValue, duration, price, priceCurrency)

    }

    /**
     * Guarda els canvis d'edició
     */
    private fun saveEditResult(label: String?, colorValue: String?, duration: Long?, price: Double?, priceCurrency: String?) {
        // currentEditColorTag is set when an editor opens. Without it nothing is saved and only
        // the edit state is reset.
        val oldColor = currentEditColorTag
        if (oldColor != null) {
            // 1) Agafem l'ítem existent (si n'hi és) o creem un de nou
            val item =
                ApplicationPreferences.getInstance().getColorLabel(oldColor) ?: ColorLabelCloudItem(oldColor)
            // Both flags compare against the stored values before they are overwritten below, and
            // later decide whether to offer updating existing appointments. Example: a stored
            // price of 20.0 and a new one of 25.0 set priceChanged, and so does an unchanged price
            // with a new currency.
            val durationChanged = duration != item.duration
            val priceChanged = price != item.price || priceCurrency != item.priceCurrency

            // 2) Processem el color (que pot ser null si és blanc)
            val newColor: String = colorValue?.uppercase(Locale.US)
                ?.takeUnless { it.equals(oldColor, ignoreCase = true) } ?: oldColor
            // Case-insensitive, so an editor that returns the same hex in another case is not
            // treated as a colour change. With oldColor "#9fa8da" and colorValue "#9fa8da",
            // newColor stays "#9fa8da" and colorChanged is false.
            val colorChanged = !newColor.equals(oldColor, ignoreCase = true)

            // 3) Apliquem els valors a l'ítem
            item.apply {
                this.label = label // Sempre s'actualitza
                this.color = newColor // Sempre s'actualitza
                // A null duration or price clears the stored value, and the card then hides that
                // part of its sub-label.
                this.duration = duration
                this.price = price
                this.priceCurrency = priceCurrency
            }

            // A changed price switches the price field on in the preferences if it was off.
            if ((priceChanged) && !(ApplicationPreferences.getInstance().isShowPriceField())) {
                ApplicationPreferences.getInstance().setShowPriceField(true);
            }

            // 4) Deleguem la feina a la funció unificada
            persistColorLabel(
                item = item,
                oldColor = oldColor,
                durationChanged = durationChanged,
                priceChanged = priceChanged,
                renamed = isCreatingNew || colorChanged
            ) {
                // 5) Consolidem la UI només si tenim èxit
                moveCardToTop(newColor)
            }
            // Set whether or not the save succeeds, so closing the sheet afterwards returns
            // newColor.
            prevColor = newColor;
        }

        // onItemSaved receives everything it needs as arguments, so it does not depend on the edit
        // state cleared here.
        resetEditState()
    }

    /**
     * Mou una card fins a la posició 0
     */
    private fun moveCardToTop(tag: String) {
        // Called only through onDone after a successful save; tags are matched exactly, so the
        // case of tag must match the card's tag.
        val cont = cardsContainer ?: return
        try {
            var targetView: CardView? = null
            var targetIndex = -1
            for (i in 0 until cont.childCount) {
                val card = cont.getChildAt(i) as? CardView ?: continue
                if (card.tag == tag) {
                    targetView = card
                    targetIndex = i
                    break
                }
            }
            // A card that is already at index 0, or that is not found, stays where it is, and no
            // scroll happens.
            if (targetView != null && targetIndex > 0) {
                cont.removeViewAt(targetIndex)
                cont.addView(targetView, 0)

                // Scroll al principi
                val scrollView = cont.parent as?
                            NestedScrollView ?: return
                // Posted so the scroll runs after the pending layout that places the moved card.
                scrollView.post { scrollCardsToTop(cont) }
            }
        }catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Scroll al principi del NestedScrollView
     */
    private fun scrollCardsToTop(cont: LinearLayout) {
        val scrollView = cont.parent as? NestedScrollView ?: return
        scrollView.smoothScrollTo(0, 0)
    }

    /**
     * Starts creating a service from the first unlabelled colour. An existing stored item for that
     * colour is passed as duplicate(), and otherwise a new item holding only the colour is passed.
     * Unlike the edit icon path, the colour picker is launched here.
     */
    private fun openColorEditor() {
        val map = ApplicationPreferences.getInstance().getColorLabelsForGroup()
        val color = findFirstColorWithoutLabel(map)
        val colorItem = map[color]
        val item = colorItem?.duplicate() ?: ColorLabelCloudItem(color)
        currentEditColorTag = color;
        wasEditOpen = true;
        // Marks the edit as a creation, so persistColorLabel rebuilds every card even when the
        // colour stays the same.
        isCreatingNew = true;
        EditServiceDialog.show(
            parentFragmentManager,
            item,
            object : EditServiceDialog.EditColorLabelCallback {
                override fun onResult(
                    label: String?,
                    color: String?,
                    duration: Long?,
                    price: Double?,
                    priceCurrency: String?
                ) {
                    saveEditResult(
                        label,
                        color,
                        duration,
                        price,
                        priceCurrency
                    )
                }

                override fun onCancel() {
                    onEditCancelled()
                }
            },
            launchColorPicker = true
        )
    }

    /**
     * Stores the edited item and brings the cards up to date. In the default group the labels are
     * kept in local preferences and queued for upload, and all follow-up work runs before this
     * returns. In other groups a copy is posted to RCloudFirebase, and the follow-up runs in
     * onItemSaved when the post reports back. onDone runs only on the success path.
     */
    private fun persistColorLabel(
        item: ColorLabelCloudItem,
        oldColor: String,
        durationChanged: Boolean,
        priceChanged: Boolean,
        renamed: Boolean,
        onDone: (() -> Unit)? = null
    ) {
        val newColor = item.color ?: oldColor
        // Example: renaming the "#9FA8DA" label keeps its colour, so with renamed false only that
        // card is rebound. Switching it to "#FF0000" sets colorChanged and needsFullRefresh, and
        // every card is rebuilt.
        val colorChanged = !newColor.equals(oldColor, ignoreCase = true)
        val needsFullRefresh = renamed || colorChanged

        // Comptem les cites pendents amb aquest color
        val numAppointments =
            NewAppointmentsManager.getOrCreateInstance().countAppointmentsMatching(oldColor)
        // Counted with oldColor before anything is saved, since appointments still carry the
        // colour they had before this edit.
        RLogger.logVerbose("upcoming appointments for color $oldColor = $numAppointments")

        // Actualitzar UI
        if (!needsFullRefresh && ApplicationPreferences.getInstance().isDefaultGroup()) {
            // Rebinds the card in place before saving. It tries the old colour first, and tries
            // the new one only when no card matches and the two strings differ.
            if (!tryUpdateExistingCard(oldColor, item)) {
                if(oldColor!=newColor) {
                    tryUpdateExistingCard(newColor, item)
                }
            }
        }

        // Guardem al local storage
        val appPrefs = ApplicationPreferences.getInstance()
        if (appPrefs.isDefaultGroup()) {
            // The group map is edited in place; oldColor is removed first, so a recoloured label
            // is stored only under its new colour.
            val map = appPrefs.getColorLabelsForGroup()
            // Neteja claus
            if (!oldColor.equals(newColor, ignoreCase = true)) {
                map.remove(oldColor)
            }
            map[newColor] = item

            appPrefs.saveLocalColorLabels(appPrefs.getLocalColorLabels())
            // The new colour is always queued for upload, and the old one is also queued when the
            // colour changed; backupColorLabels runs afterwards.
            appPrefs.addColorToUpload(newColor);
            if (!oldColor.equals(newColor, ignoreCase = true)) {
                appPrefs.addColorToUpload(oldColor);
            }
            RCloudFirebase.getInstance().backupColorLabels()
            // Clears the check mark set when the editor opened, on both tags when the colour
            // changed.
            setCardSelected(oldColor, false)
            if (!oldColor.equals(newColor, ignoreCase = true)) {
                setCardSelected(newColor, false)
            }
            if (needsFullRefresh) {
                rebuildCardsWithClickListener()
            }
            if ((durationChanged || priceChanged) && numAppointments > 0) {
                // The copy carries oldColor so askApplyColorToAppointments matches the
                // appointments counted above, while its price, currency and duration are the new
                // ones.
                askApplyColorToAppointments(item.duplicate().apply { color = oldColor })
            }
            onDone?.invoke()
        } else {
            val firebase = RCloudFirebase.getInstance()
            // A separate item is posted with lastUpdatedBy set to the user's email; item itself
            // goes into the local map in onItemSaved.
            val clone = ColorLabelCloudItem().apply {
                color =  newColor
                label =  item.label
                duration =  item.duration
                price =  item.price
                priceCurrency =  item.priceCurrency
                lastUpdatedBy = appPrefs.getUserEmail()
            }
            // success is a nullable Boolean, and onItemSaved treats only true as success.
            firebase.postColorLabel(clone) { success ->
                onItemSaved(oldColor, colorChanged, newColor, item, needsFullRefresh, durationChanged, priceChanged, numAppointments, onDone, success)
            }
        }
    }

    /**
     * Finishes a cloud save. The check marks are cleared whatever the result. On success the group
     * map is updated and saved even when the fragment is no longer added, and only the UI steps
     * after isAdded are skipped. On failure a toast is shown if the fragment is still added, and
     * onDone is not called, so the card is not moved to the top.
     */
    private fun onItemSaved(
        oldColor: String,
        colorChanged: Boolean,
        newColor: String,
        item: ColorLabelCloudItem,
        needsFullRefresh: Boolean,
        durationChanged: Boolean,
        priceChanged: Boolean,
        numAppointments: Int,
        onDone: (() -> Unit)?,
        success: Boolean?
    ) {
        // Sempre netegem el "check" del color antic
        setCardSelected(oldColor, false)

        // Si hem canviat el color d'una etiqueta existent, netegem el "check" del nou color
        if (colorChanged) {
            setCardSelected(newColor, false)
        }
        if (success == true) {
            val appPrefs = ApplicationPreferences.getInstance()
            val map = appPrefs.getColorLabelsForGroup()
            // Neteja claus
            if (colorChanged) {
                map.remove(oldColor)
            }
            map[newColor] = item
            appPrefs.saveColorLabels()
            // Everything after this touches views or needs the activity, so it stops here once the
            // fragment is detached.
            if (!isAdded) return

            if (needsFullRefresh) {
                rebuildCardsWithClickListener()
            } else {
                if (!tryUpdateExistingCard(oldColor, item)) {
                    tryUpdateExistingCard(newColor, item)
                }
            }
            // Same offer as in the default group, using the count taken before the post.
            if ((durationChanged || priceChanged) && numAppointments > 0) {
                askApplyColorToAppointments(item.duplicate().apply { color = oldColor })
            }

            onDone?.invoke()
        } else if (isAdded) {
            Toast.makeText(
                requireContext(),
                getString(R.string.operation_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Does nothing before onCreateDialog has stored the listener.
     */
    private fun rebuildCardsWithClickListener() {
        val listener = cardClickListener
        if (listener != null) {
            setupColorLabels(listener)
        }
    }

    // Mostra el check o la icona d'edició de la card amb aquest color
    private fun setCardSelected(color: String, selected: Boolean) {
        // Only the first card whose tag matches exactly is changed; selected shows the check and
        // hides the edit icon, and false does the reverse.
        val cont = cardsContainer ?: return
        for (i in 0 until cont.childCount) {
            val card = cont.getChildAt(i) as? CardView ?: continue
            if (card.tag == color) {
                val viewCheck = card.findViewById<View>(R.id.view_check)
                val viewEdit = card.findViewById<View>(R.id.view_edit)
                viewCheck.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                viewEdit.visibility = if (selected) View.INVISIBLE else View.VISIBLE
                return
            }
        }
    }

    /**
     * Rebuilds every card from scratch. Colours are ordered with palette colours first, then
     * stored colours in sorted order, with duplicates dropped by the LinkedHashSet. Labelled items
     * then go before unlabelled ones, and each group keeps that order. Example: palette [A, B, C]
     * with stored labels for B and D gives the list [A, B, C, D] and the cards B, D, A, C.
     */
    private fun setupColorLabels(listener: View.OnClickListener) {
        // Netejem el contingut per evitar duplicats si es refresca
        cardsContainer?.removeAllViews()

        val localColorLabels = ApplicationPreferences.getInstance().getColorLabelsForGroup()
        val colors = LinkedHashSet<String>()

        ServiceColorPalette.getColors().forEach { colors.add(it) }
        // The set matches strings exactly, so a stored key that differs in case from a palette
        // colour gets its own card.
        localColorLabels.keys.sorted().forEach { colors.add(it) }

// 1. Convertim a llista stable
            val list = colors.toList()

// 2. Mapeig net a ColorLabelCloudItem (objecte únic)
            val allItems = list.map { color ->
                val item = localColorLabels[color]
                // A colour with no stored item gets an item holding only the colour, so its card
                // shows no label and no sub-label.
                item?.duplicate() ?: ColorLabelCloudItem(color)
            }

// 3. Separació amb Kotlin Pair
            val (withLabel, withoutLabel) = allItems.partition { !it.label.isNullOrEmpty() }

            // Ordenem només els que no tenen label segons l'ordre de la llista; els que en tenen mantenen el seu ordre
            val sortedWithoutLabel = withoutLabel.sortedBy { list.indexOf(it.color ?: "") }

            val sortedItems = withLabel + sortedWithoutLabel

// 4. Generació de cards
        sortedItems.forEach { item ->
            cardsContainer?.addView(createColorCard(item, listener))
        }
    }

    // Helper per actualitzar puntualment una card existent
    private fun tryUpdateExistingCard(color: String, item: ColorLabelCloudItem): Boolean {
        // Rebinds the first card tagged with either colour and returns true. false means no such
        // card exists, and callers then try the other colour.
        val cont = cardsContainer ?: return false
        for (i in 0 until cont.childCount) {
            val card = cont.getChildAt(i) as? CardView ?: continue
            if (card.tag == color || card.tag == item.color) {
                // The card gets a fresh selection listener that does the same as the one from
                // onCreateDialog: it reports the tag, publishes it under requestKey and dismisses
                // the sheet.
                bindCardView(card, item) { v ->
                    val selectedColor = v.tag.toString() // Recuperem el valor guardat
                    callback?.onColorSelected(selectedColor)
                    val resultBundle = bundleOf(
                        "selected_color" to selectedColor
                    )
                    parentFragmentManager.setFragmentResult(requestKey, resultBundle)
                    // Tanquem el diàleg actual
                    bottomSheetDialog?.dismiss()
                }
                return true
            }
        }
        return false
    }

    // Funció única per no repetir codi de configuració de la vista
    private fun bindCardView(card: CardView, item: ColorLabelCloudItem, listener: View.OnClickListener) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, including
        // the empty string used when item.color is null, so every bound item needs a valid colour.
        val color = item.color ?: ""
        card.tag = color

        // 1. Background
        val colorInt = Color.parseColor(color)
        card.setCardBackgroundColor(colorInt)
        card.tag = color

        // 2. Views
        val tvLabel = card.findViewById<TextView>(R.id.label_text_view)
        tvLabel.text = item.label

        val tvSubLabel = card.findViewById<TextView>(R.id.sublabel_text_view)

        // Contrast del text segons el fons
        if (Utils.isDarkColor(colorInt)) {
            // The label, sub-label and edit icon turn white on backgrounds that Utils.isDarkColor
            // reports as dark, and use Utils.darkGrayColor otherwise.
            tvLabel.setTextColor(Color.WHITE)
            card.findViewById<ImageView>(R.id.view_edit).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            tvSubLabel.setTextColor(Color.WHITE)
        } else {
            val textColor = Utils.darkGrayColor
            tvLabel.setTextColor(textColor)
            card.findViewById<ImageView>(R.id.view_edit).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            tvSubLabel.setTextColor(textColor)
        }

        // Missing or negative values count as not set: null becomes -1 and is hidden, while 0 is
        // still shown.
        val necessitaDuracio = (item.duration ?: -1L) >= 0
        val necessitaPreu = (item.price ?: -1.0) >= 0

        // 3. Text de durada i preu
        if (!necessitaDuracio && !necessitaPreu) {
            tvSubLabel.text = null
            tvSubLabel.visibility = View.GONE
        } else {
            // duration is multiplied by 1000 before it is formatted as milliseconds, so it is
            // stored in seconds. Example: 1800 becomes 1800000.
            val textDuracio: String? = if (necessitaDuracio) Utils.formatDurationMillis(card.context, (item.duration ?: 0L) * 1000L) else null
            // With maskPrice the price shows as asterisks. Otherwise the currency and amount are
            // joined by a space, so a null currency leaves a leading space. Example: "EUR" and
            // 25.0 give "EUR 25.0".
            val textPreu: String? = if (necessitaPreu) {
                if(maskPrice) {
                    "*****"
                }else{
                    "${item.priceCurrency ?: ""} ${(item.price ?: 0)}"
                }
            } else null
            // The parts are joined by " - " only when both exist. Example: a duration with a
            // masked price gives the formatted duration followed by " - *****".
            var t = ""
            if(textDuracio != null){
                t+=textDuracio
            }
            if(t.length > 0 && textPreu != null){
                t+=" - "
            }
            if(textPreu != null){
                t+=textPreu
            }
            // Set explicitly because a card being rebound may be GONE from an earlier item that
            // had no values.
            if(t.length > 0){
                tvSubLabel.visibility = View.VISIBLE
            }
            tvSubLabel.text = t
        }

        // 4. Listeners
        val viewEdit = card.findViewById<View>(R.id.view_edit)
        val viewCheck = card.findViewById<View>(R.id.view_check)
        // Tapping the card selects its colour, while the edit icon has its own listener that opens
        // the editor instead.
        card.setOnClickListener(listener)
        // Opens the editor for this card. color, stored as currentEditColorTag, becomes oldColor
        // in saveEditResult. isCreatingNew stays false, so an unchanged colour is rebound in
        // place. The item passed is the one this card was bound with, and the colour picker is not
        // launched.
        viewEdit.setOnClickListener { view ->
            // --- Lògica d'Edició ---

            currentEditColorTag = color
            wasEditOpen = true

            // Marca la selecció fins que es tanqui l'editor
            viewCheck.visibility = View.VISIBLE
            viewEdit.visibility = View.INVISIBLE

            // Cridem l'editor
            EditServiceDialog.show(
                parentFragmentManager,
                item,
                object : EditServiceDialog.EditColorLabelCallback {
                    override fun onResult(
                        label: String?,
                        color: String?,
                        duration: Long?,
                        price: Double?,
                        priceCurrency: String?
                    ) {
                        saveEditResult(
                            label,
                            color,
                            duration,
                            price,
                            priceCurrency
                        )
                    }

                    override fun onCancel() {
                        onEditCancelled()
                    }
                },
                launchColorPicker = false
            )
        }
    }

    /**
     * Restores the edit state first, then falls back to the arguments for prevColor and requestKey
     * when the restored values are blank.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            prevColor = savedInstanceState.getString("prev_color", "")
            currentEditColorTag = savedInstanceState.getString("current_edit_color_tag")
            wasEditOpen = savedInstanceState.getBoolean("was_edit_open", false)
            requestKey = savedInstanceState.getString("request_key", "choose_service_result")
            isCreatingNew = savedInstanceState.getBoolean("is_creating_new", false)
        }

        if (Utils.isBlank(prevColor)) {
            prevColor = arguments?.getString("prev_color") ?: ""
        }
        if (Utils.isBlank(requestKey)) {
            requestKey = arguments?.getString("request_key") ?: "choose_service_result"
        }
        // Escoltem el resultat de l'editor de serveis
        parentFragmentManager.setFragmentResultListener("edit_service_result", this) { _, bundle ->
            handleEditResult(bundle)
        }

        // Both this listener and the one for "edit_service_result" are registered on the parent
        // FragmentManager with this fragment as lifecycle owner, so results are delivered only
        // while it is at least started. They run alongside the callback object passed to
        // EditServiceDialog.show.
        parentFragmentManager.setFragmentResultListener("edit_service_cancel", this) { _, _ ->
            onEditCancelled()
        }
    }

    /**
     * Applied on every start, so the sheet is half expanded again when the screen comes back.
     */
    override fun onStart() {
        super.onStart()
        // Ajustem l'estat del bottom sheet quan el diàleg surt a pantalla
        collapseSheet()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("prev_color", prevColor)
        // The tag is written only when it is set; on restore a missing key gives null, which means
        // no edit is in progress.
        currentEditColorTag?.let { outState.putString("current_edit_color_tag", it) }
        outState.putBoolean("was_edit_open", wasEditOpen)
        outState.putString("request_key", requestKey)
        outState.putBoolean("is_creating_new", isCreatingNew)
    }

    /**
     * Builds the sheet each time the dialog is created; maskPrice is read here, before any card is
     * bound.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        maskPrice = ApplicationPreferences.getInstance().isPriceConfidential()
        bottomSheetDialog = BottomSheetDialog(requireContext( ))
        val view = requireActivity().layoutInflater.inflate(R.layout.layout_bottom_view_category_dialog, null)
        progressBar = view.findViewById(R.id.custom_modal_progressbar)
        
        // Listener de selecció de cada card
        val listener = View.OnClickListener { v ->
            val selectedColor = v.tag.toString() // Recuperem el valor guardat

            // Reports the tapped card's tag, which bindCardView set to its colour, to the callback
            // and as a fragment result, then dismisses the sheet.
            callback?.onColorSelected(selectedColor)
            val resultBundle = bundleOf(
                "selected_color" to selectedColor
            )
            parentFragmentManager.setFragmentResult(requestKey, resultBundle)
            // Tanquem el diàleg actual
            bottomSheetDialog?.dismiss()
        }

        cardsContainer = view.findViewById(R.id.container)

        cardClickListener = listener
        setupColorLabels(listener)

        val addButton = view.findViewById<View>(R.id.addButton)

        addButton.setOnClickListener {
            openColorEditor()
        }

        // Tancar: retornem el color anterior
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            // Close returns prevColor, so leaving without a choice gives back the caller's colour
            // or the colour of the last saved edit.
            callback?.onColorSelected(prevColor)
            val resultBundle = bundleOf(
                "selected_color" to prevColor
            )
            parentFragmentManager.setFragmentResult(requestKey, resultBundle)
            // Tanquem el diàleg actual
            bottomSheetDialog?.dismiss()
        }

        // Cancel·lar: retornem el color anterior
        bottomSheetDialog?.setOnCancelListener { di ->
            callback?.onColorSelected(prevColor)
            // Cancelling with back or a tap outside reports prevColor the same way; no dismiss
            // call is needed because the dialog is already closing.
            val resultBundle = bundleOf(
                "selected_color" to prevColor
            )
            parentFragmentManager.setFragmentResult(requestKey, resultBundle)
        }
        bottomSheetDialog?.setContentView(view)

        bottomSheetDialog?.setOnShowListener { dialog ->
            collapseSheet()
        }

        val prefs = ApplicationPreferences.getInstance()
        // The colour tips are shown only once, because the flag is cleared right after.
        if (prefs.shouldShowColorsInfo()) {
            InfoDialog.showTitledMessage(requireActivity(),
                    requireActivity().getString(R.string.fyi),
                    requireActivity().getString(R.string.color_tips))
            prefs.setShouldShowColorsInfo(false)
        }
        return bottomSheetDialog!!
    }

    companion object {

        /**
         * Used only when the palette is empty.
         */
        private const val DEFAULT_COLOR = "#9FA8DA"

        /**
         * Mostra el diàleg amb el color inicial; el color escollit es retorna
         * com a fragment result amb la clau "selected_color".
         */
        fun show(
            fragmentManager: FragmentManager,
            prevColor: String,
            callback: ChooseServiceDialogCallback
        ) {
            // prev_color and request_key travel as arguments so onCreate can read them after
            // recreation, while callback is set only on this instance.
            val f = ChooseServiceDialogFragment( ).apply {
                this.callback = callback
                arguments = Bundle().apply {
                    putString("prev_color", prevColor)
                    putString("request_key", "choose_service_result")
                }
            }
            f.show(fragmentManager, "ChooseServiceDialogFragment");
        }
    }
}
