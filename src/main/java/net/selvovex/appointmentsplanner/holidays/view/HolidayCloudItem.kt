/*
 * Firestore document shape for one creator's holidays; the server fills lastUpdateTimestamp on
 * write.
 */
package net.selvovex.appointmentsplanner.holidays.view

import androidx.annotation.Keep

import com.google.firebase.firestore.ServerTimestamp

import java.util.Date

@Keep
class HolidayCloudItem {
    var createdBy: String? = null
    var holidays: List<HolidayItem>? = null
    @field:ServerTimestamp
    var lastUpdateTimestamp: Date? = null
}
