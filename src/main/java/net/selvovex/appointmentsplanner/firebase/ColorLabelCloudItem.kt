/*
 * Holds one color label record, with optional label, price, currency and duration, that is stored
 * in Firestore and passed between Android components as a Parcelable. Firestore fills an object
 * made by the no-argument constructor through its mutable properties, and the server sets
 * lastUpdateTimestamp on write because of @ServerTimestamp. Parceling writes the seven fields in a
 * fixed order, and the Parcel constructor reads them back in that same order.
 */
package net.selvovex.appointmentsplanner.firebase

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

@Keep
class ColorLabelCloudItem : Parcelable {

    var color: String? = null
    var label: String? = null
    var price: Double? = null
    var priceCurrency: String? = null
    var duration: Long? = null

    var lastUpdatedBy: String? = null
    @ServerTimestamp
    var lastUpdateTimestamp: Date? = null

    constructor() {}

    @Exclude
    fun duplicate(): ColorLabelCloudItem {
        val colorLabelCloudItem = ColorLabelCloudItem()
        colorLabelCloudItem.color = color
        colorLabelCloudItem.label = label
        colorLabelCloudItem.price = price
        colorLabelCloudItem.priceCurrency = priceCurrency
        colorLabelCloudItem.duration = duration
        return colorLabelCloudItem
    }

    constructor(color: String) {
        this.color = color
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.color)
        dest.writeString(this.label)
        // writeValue is used for the nullable Double, Long and Date so that null survives the
        // round trip; readValue in the Parcel constructor mirrors it.
        dest.writeValue(this.price)
        dest.writeString(this.priceCurrency)
        dest.writeValue(this.duration)
        dest.writeString(this.lastUpdatedBy)
        dest.writeValue(this.lastUpdateTimestamp)
    }

    protected constructor(`in`: Parcel) {
        this.color = `in`.readString()
        this.label = `in`.readString()
        this.price = `in`.readValue(Double::class.java.classLoader) as? Double
        this.priceCurrency = `in`.readString()
        this.duration = `in`.readValue(Long::class.java.classLoader) as? Long
        this.lastUpdatedBy = `in`.readString()
        this.lastUpdateTimestamp = `in`.readValue(Date::class.java.classLoader) as? Date
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ColorLabelCloudItem> = object : Parcelable.Creator<ColorLabelCloudItem> {
            override fun createFromParcel(source: Parcel): ColorLabelCloudItem {
                return ColorLabelCloudItem(source)
            }

            // Returns items made with the no-argument constructor rather than nulls.
            override fun newArray(size: Int): Array<ColorLabelCloudItem> {
                return Array(size) { ColorLabelCloudItem() }
            }
        }
    }
}
