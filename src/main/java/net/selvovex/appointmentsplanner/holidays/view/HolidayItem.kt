package net.selvovex.appointmentsplanner.holidays.view

import androidx.annotation.Keep

/**
 * One holiday (a day off from startTime to endTime), held in HolidayCloudItem's list. Firestore
 * maps it by its property names and needs the no-argument constructor the defaults give. As a
 * data class it compares by value, so equal holidays from the cloud and from the preferences
 * merge into one in a set.
 */
@Keep
data class HolidayItem(
    var createdBy: String? = null,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var description: String? = null
) : java.io.Serializable
