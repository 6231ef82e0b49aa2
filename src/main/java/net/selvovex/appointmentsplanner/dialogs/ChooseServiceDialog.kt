/*
 * Shows a bottom sheet listing one card for each palette color, each describing a service with its
 * label and an optional duration and price, and reports the tapped color to a caller's callback.
 * showColorPicker builds the cards through createCardView, and updateCardView fills them and wires
 * their edit icon. Saving an edit goes to local preferences plus a cloud sync in offline mode, or
 * straight to the cloud otherwise. After a save that changed duration or price, askConfirmUpdate
 * and saveColorLabel can push the new values to upcoming appointments of that color. hidePrices is
 * shared state read by every card, so it must be set before the cards are built.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.firebase.ColorLabelCloudItem
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * Stateless apart from hidePrices, so the picker can be opened from any activity without keeping
 * an instance.
 */
object ChooseServiceDialog {


    /**
     * The twenty selectable colors; their order here is also the display order among cards with
     * the same labelled status.
     */
    private val colorPalette = listOf(
        "#9FA8DA",
        "#B39DDB",
        "#CE93D8",
        "#F48FB1",
        "#EF9A9A",
        "#A5D6A7",
        "#80CBC4",
        "#80DEEA",
        "#81D4FA",
        "#90CAF9",
        "#FFCC80",
        "#FFE082",
        "#FFF59D",
        "#E6EE9C",
        "#C5E1A5",
        "#B0BEC5",
        "#BCAAA4",
        "#FFAB91",
        "#616161",
        "#EEEEEE"
    )

    // Refreshed from the preferences each time the picker is shown
    private var hidePrices = true

    /**
     * Asks before rewriting upcoming appointments; saveColorLabel runs only when the user
     * confirms.
     */
    private fun askConfirmUpdate(activity: AppCompatActivity,
                                 loadingBar: ContentLoadingProgressBar,
                                 removeView: View,
                                 item: ColorLabelCloudItem) {

        YesNoDialog.show(
            activity,
            null,
            activity.getString(R.string.dialog_update_appointments),
            activity.getString(R.string.button_update),
            activity.getString(R.string.button_cancel)) {
            saveColorLabel(loadingBar, removeView, item, activity)
        }
    }

    /**
     * Hides removeView and shows the progress bar while the appointment update runs, then restores
     * both in the completion callback whether or not it failed.
     */
    private fun saveColorLabel(loadingBar: ContentLoadingProgressBar, removeView: View, item: ColorLabelCloudItem, activity: AppCompatActivity) {
        loadingBar.visibility = View.VISIBLE
        loadingBar.show()
        // INVISIBLE rather than GONE keeps the layout size, so the sheet does not jump while the
        // bar is shown.
        removeView.visibility = View.INVISIBLE

        NewAppointmentsManager.getInstance().updateServiceOfUpcomingAppointments(item.color!!, item.price, item.priceCurrency, item.duration) {
            // A non-null result is treated as an error message and shown to the user.
            if (it != null) {
                InfoDialog.show(activity, activity.getString(R.string.general_error), it)
            }
            removeView.visibility = View.VISIBLE
            loadingBar.visibility = View.GONE
            loadingBar.hide()
        }
    }

    private fun createCardView(activity: AppCompatActivity,
                               item: ColorLabelCloudItem, listener: View.OnClickListener,
                               bar: ContentLoadingProgressBar, parent: ViewGroup): CardView {
        // Inflated with attachToRoot false so the caller decides when to add the card to the
        // container.
        val cardView = activity.layoutInflater.inflate(R.layout.item_service_color, parent, false) as CardView
        updateCardView(activity, cardView, item, bar, parent, listener)
        return cardView
    }

    /**
     * Also called again after a successful edit to redraw the same card in place, so it must fully
     * reset every view it touches.
     */
    private fun updateCardView(activity: AppCompatActivity,
                               cardView: CardView,
                               item: ColorLabelCloudItem, bar: ContentLoadingProgressBar,
                               parent: ViewGroup, listener: View.OnClickListener) {
        val color = item.color ?: ""
        // The tag holds the color string that the click listener in showColorPicker hands back to
        // the caller.
        cardView.tag = color
        val finalColor = Color.parseColor(color)

        cardView.setCardBackgroundColor(finalColor)

        cardView.tag = color
        val labelTextView = cardView.findViewById<TextView>(R.id.itemServiceColor_label)
        labelTextView.text = item.label

        val priceTextView = cardView.findViewById<TextView>(R.id.itemServiceColor_price)
        // White text and icon on dark backgrounds, the shared dark text color otherwise, so the
        // label stays readable on every palette color.
        if (Utils.isDarkColor(finalColor)) {
            labelTextView.setTextColor(Color.WHITE)
            val editIcon = cardView.findViewById<ImageView>(R.id.itemServiceColor_edit)
            editIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            priceTextView.setTextColor(Color.WHITE)
        } else {
            labelTextView.setTextColor(Utils.darkTextColor)
            val editIcon = cardView.findViewById<ImageView>(R.id.itemServiceColor_edit)
            editIcon.setColorFilter(Utils.darkTextColor, PorterDuff.Mode.SRC_ATOP)
            priceTextView.setTextColor(Utils.darkTextColor)
        }


        // Negative or null values mean "not set"; zero still counts as set.
        val hasDuration = (item.duration ?: -1L) >= 0
        val hasPrice = (item.price ?: -1.0) >= 0.0

        if (hasDuration || hasPrice) {

            val duration = if (hasDuration) Utils.formatDuration(cardView.context, item.duration ?: 0L) else null
            // Example: duration 30 and price 25.0 in "EUR" give the formatted duration, then " -
            // ", then "EUR 25.0", or "*****" in place of the price when prices are hidden.
            val formattedPrice = if (hasPrice) {
                if (hidePrices) "*****"
                else ((item.priceCurrency ?: "") + " " + (item.price ?: 0).toString())
            } else {
                null
            }

            var servicePriceFormatted = ""

            if (duration != null) servicePriceFormatted += duration

            // The separator is added only when both parts exist, so a price alone shows without a
            // leading dash.
            if (servicePriceFormatted.isNotEmpty() && formattedPrice != null) {
                servicePriceFormatted += " - "
            }

            if (formattedPrice != null) {
                servicePriceFormatted += formattedPrice
            }

            if (servicePriceFormatted.isNotEmpty()) {
                priceTextView.visibility = View.VISIBLE
            }
            priceTextView.text = servicePriceFormatted

        } else {
            // With neither value set the price line is removed entirely, not just emptied.
            priceTextView.text = null
            priceTextView.visibility = View.GONE
        }

        val editIcon = cardView.findViewById<View>(R.id.itemServiceColor_edit)
        val loadingBar = cardView.findViewById<View>(R.id.itemServiceColor_loading)
        cardView.setOnClickListener(listener)

        // The icon swaps for the card's own spinner until the edit dialog is saved or cancelled.
        editIcon.setOnClickListener {
            loadingBar.visibility = View.VISIBLE
            editIcon.visibility = View.INVISIBLE

            EditServiceDialog.show(activity.supportFragmentManager, item, object: EditServiceDialog.EditColorLabelCallback {
                override fun onPositiveButtonClicked(label: String?, colorHex: String?, duration: Long?, price: Double?, priceCurrency: String?) {

                    // Computed before the fields below are overwritten, otherwise both comparisons
                    // would always be false.
                    val hasChangedDuration = duration != item.duration
                    val hasChangedPrice = price != item.price || priceCurrency != item.priceCurrency


                    item.label = label
                    item.color = colorHex
                    item.duration = duration
                    item.price = price
                    item.priceCurrency = priceCurrency


                    // Records once that the user has edited a price; later edits leave the flag as
                    // it is.
                    if (hasChangedPrice) {
                        if (!ApplicationPreferences.getInstance().hasEditedServicePrice()) {
                            ApplicationPreferences.getInstance().setHasEditedServicePrice(true)
                        }
                    }

                    // Counted with the new color before saving, and used later to decide whether
                    // to offer updating appointments.
                    val upcomingAppointments = NewAppointmentsManager.getInstance().countUpcomingAppointments(colorHex)
                    RLogger.log("upcoming appointments for color $colorHex = $upcomingAppointments")

                    if (ApplicationPreferences.getInstance().isOfflineMode()) {

                        // The map entry is replaced under the card's original color before the
                        // snapshot is taken, so the saved copy includes the edit.
                        ApplicationPreferences.getInstance().getColorLabels()[color] = item
                        ApplicationPreferences.getInstance().saveColorLabels(ApplicationPreferences.getInstance().getColorLabelsSnapshot())
                        ApplicationPreferences.getInstance().markColorLabelChanged(color)

                        RCloudFirebase.getInstance().syncColorLabels()
                        updateCardView(activity, cardView, item, bar, parent, listener)

                        loadingBar.visibility = View.INVISIBLE
                        editIcon.visibility = View.VISIBLE

                        // The confirmation is offered only when duration or price changed and at
                        // least one upcoming appointment uses this color.
                        if ((hasChangedDuration || hasChangedPrice) && upcomingAppointments > 0) {
                            askConfirmUpdate(activity, bar, parent, item)
                        }

                    } else {
                        // Online mode sends a fresh item keyed by the card's original color,
                        // stamped with the current user id.
                        val firebase = RCloudFirebase.getInstance()
                        val cloudItem = ColorLabelCloudItem()
                        cloudItem.color = color
                        cloudItem.label = label
                        cloudItem.duration = duration
                        cloudItem.price = price
                        cloudItem.priceCurrency = priceCurrency
                        cloudItem.lastUpdatedBy = ApplicationPreferences.getInstance().getUserId()
                        firebase.updateColorLabel(cloudItem) { ok ->
                            loadingBar.visibility = View.INVISIBLE
                            editIcon.visibility = View.VISIBLE
                            // A null result is handled like false: the card is not redrawn and an
                            // error toast is shown.
                            if (ok == true) {
                                updateCardView(activity, cardView, item, bar, parent, listener)

                                if ((hasChangedDuration || hasChangedPrice) && upcomingAppointments > 0) {
                                    askConfirmUpdate(activity, bar, parent, item)
                                }
                            } else
                                Toast.makeText(activity, activity.getString(R.string.error_saving_service), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Cancelling only restores the icon; the item is left untouched.
                override fun onCancel() {
                    loadingBar.visibility = View.INVISIBLE
                    editIcon.visibility = View.VISIBLE
                }

            })

        }
    }

    /**
     * The callback receives either a tapped card's color or prevColor when the user keeps the
     * previous choice or cancels the sheet.
     */
    fun showColorPicker(activity: AppCompatActivity, prevColor: String,
                        callback: ((String) -> Unit)) {
        // Read before any card is built because updateCardView reads hidePrices while formatting
        // prices.
        hidePrices = ApplicationPreferences.getInstance().arePricesHidden()
        val dialog = BottomSheetDialog(activity)
        val parent = activity.layoutInflater.inflate(R.layout.dialog_choose_service, null)
        val bar = parent.findViewById<ContentLoadingProgressBar>(R.id.chooseServiceDialog_loading)
        // Reports the tapped card's tag, which updateCardView sets to its color, then closes the
        // sheet.
        val listener = View.OnClickListener { view ->
            callback(view.tag.toString())
            dialog.dismiss()
        }
        val colorContainer = parent.findViewById<LinearLayout>(R.id.chooseServiceDialog_serviceContainer)
        val colorList= ArrayList<ColorLabelCloudItem>()
        // Every palette color gets a card, using a blank item when no label has been saved for it.
        colorPalette.forEach { color ->
            val item = ApplicationPreferences.getInstance().getColorLabel(color)
                    ?: ColorLabelCloudItem(color)
            colorList.add(item)
        }
        // Labelled services first, the rest by their position in the palette
        colorList.sortedWith(Comparator { o1, o2 ->
            when {
                (o1.label != null) != (o2.label != null) -> if (o1.label != null) -1 else 1
                else -> colorPalette.indexOf(o1.color ?: "") - colorPalette.indexOf(o2.color ?: "")
            }
        } )
            .forEach {
                colorContainer.addView(
                    createCardView(
                        activity,
                        it,
                        listener,
                        bar,
                        colorContainer
                    )
                )
            }

        parent.findViewById<View>(R.id.chooseServiceDialog_prevColor).setOnClickListener {
            callback(prevColor)
            dialog.dismiss()
        }

        // Dismissing by back press or outside tap still reports prevColor, so the caller gets an
        // answer on that path too.
        dialog.setOnCancelListener {
            callback(prevColor)
        }

        dialog.setContentView(parent)
        dialog.show()


        // The hint appears over the sheet only while the first-time flag is set, and the flag is
        // cleared right after showing it.
        if (ApplicationPreferences.getInstance().isFirstTimeChooseService()) {
            InfoDialog.show(activity, activity.getString(R.string.general_info), activity.getString(R.string.dialog_choose_label_first_time))
            ApplicationPreferences.getInstance().setFirstTimeChooseService(false)
        }
    }



}
