/*
 * Holds one work schedule as a flat set of mutable properties that the Firestore SDK maps to and
 * from a document by reflection. The no-argument constructor and defaults on every property let
 * Firestore create an instance and then set only the fields the stored document contains. Each
 * weekday has twelve Long values: start, end, break start and break end, repeated for Week2 and
 * Week3. The companion constants are sentinel values for those Long fields.
 */
package net.selvovex.appointmentsplanner.workschedule.view

import androidx.annotation.Keep
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Keeps R8 from renaming or removing the class and its properties, since Firestore matches
 * document keys to property names at runtime.
 */
@Keep
class WorkScheduleCloudItem() {
    /**
     * When a stored document lacks this key, reading leaves the default 0.
     */
    var workScheduleType: Int = 0

    /**
     * Break fields start at 0, which equals NO_BREAK, so a fresh item reads as having no break on
     * any day; start and end also start at 0, not DAY_OFF.
     */
    var mondayStartTime: Long = 0
    var mondayEndTime: Long = 0
    var mondayBreakStartTime: Long = 0
    var mondayBreakEndTime: Long = 0
    /**
     * Every weekday repeats this Week2 and Week3 naming, and each name is the stored key, so
     * renaming one changes the document format.
     */
    var mondayWeek2StartTime: Long = 0
    var mondayWeek2EndTime: Long = 0
    var mondayWeek2BreakStartTime: Long = 0
    var mondayWeek2BreakEndTime: Long = 0
    var mondayWeek3StartTime: Long = 0
    var mondayWeek3EndTime: Long = 0
    var mondayWeek3BreakStartTime: Long = 0
    var mondayWeek3BreakEndTime: Long = 0

    var tuesdayStartTime: Long = 0
    var tuesdayEndTime: Long = 0
    var tuesdayBreakStartTime: Long = 0
    var tuesdayBreakEndTime: Long = 0
    var tuesdayWeek2StartTime: Long = 0
    var tuesdayWeek2EndTime: Long = 0
    var tuesdayWeek2BreakStartTime: Long = 0
    var tuesdayWeek2BreakEndTime: Long = 0
    var tuesdayWeek3StartTime: Long = 0
    var tuesdayWeek3EndTime: Long = 0
    var tuesdayWeek3BreakStartTime: Long = 0
    var tuesdayWeek3BreakEndTime: Long = 0

    var wednesdayStartTime: Long = 0
    var wednesdayEndTime: Long = 0
    var wednesdayBreakStartTime: Long = 0
    var wednesdayBreakEndTime: Long = 0
    var wednesdayWeek2StartTime: Long = 0
    var wednesdayWeek2EndTime: Long = 0
    var wednesdayWeek2BreakStartTime: Long = 0
    var wednesdayWeek2BreakEndTime: Long = 0
    var wednesdayWeek3StartTime: Long = 0
    var wednesdayWeek3EndTime: Long = 0
    var wednesdayWeek3BreakStartTime: Long = 0
    var wednesdayWeek3BreakEndTime: Long = 0

    var thursdayStartTime: Long = 0
    var thursdayEndTime: Long = 0
    var thursdayBreakStartTime: Long = 0
    var thursdayBreakEndTime: Long = 0
    var thursdayWeek2StartTime: Long = 0
    var thursdayWeek2EndTime: Long = 0
    var thursdayWeek2BreakStartTime: Long = 0
    var thursdayWeek2BreakEndTime: Long = 0
    var thursdayWeek3StartTime: Long = 0
    var thursdayWeek3EndTime: Long = 0
    var thursdayWeek3BreakStartTime: Long = 0
    var thursdayWeek3BreakEndTime: Long = 0

    var fridayStartTime: Long = 0
    var fridayEndTime: Long = 0
    var fridayBreakStartTime: Long = 0
    var fridayBreakEndTime: Long = 0
    var fridayWeek2StartTime: Long = 0
    var fridayWeek2EndTime: Long = 0
    var fridayWeek2BreakStartTime: Long = 0
    var fridayWeek2BreakEndTime: Long = 0
    var fridayWeek3StartTime: Long = 0
    var fridayWeek3EndTime: Long = 0
    var fridayWeek3BreakStartTime: Long = 0
    var fridayWeek3BreakEndTime: Long = 0

    var saturdayStartTime: Long = 0
    var saturdayEndTime: Long = 0
    var saturdayBreakStartTime: Long = 0
    var saturdayBreakEndTime: Long = 0
    var saturdayWeek2StartTime: Long = 0
    var saturdayWeek2EndTime: Long = 0
    var saturdayWeek2BreakStartTime: Long = 0
    var saturdayWeek2BreakEndTime: Long = 0
    var saturdayWeek3StartTime: Long = 0
    var saturdayWeek3EndTime: Long = 0
    var saturdayWeek3BreakStartTime: Long = 0
    var saturdayWeek3BreakEndTime: Long = 0

    var sundayStartTime: Long = 0
    var sundayEndTime: Long = 0
    var sundayBreakStartTime: Long = 0
    var sundayBreakEndTime: Long = 0
    var sundayWeek2StartTime: Long = 0
    var sundayWeek2EndTime: Long = 0
    var sundayWeek2BreakStartTime: Long = 0
    var sundayWeek2BreakEndTime: Long = 0
    var sundayWeek3StartTime: Long = 0
    var sundayWeek3EndTime: Long = 0
    var sundayWeek3BreakStartTime: Long = 0
    var sundayWeek3BreakEndTime: Long = 0

    /**
     * A null value at write time is replaced by the server's commit time, while a non-null Date is
     * written unchanged.
     */
    @ServerTimestamp
    var lastUpdateTimestamp: Date? = null

    /**
     * Companion members compile to static fields; Exclude marks them to be left out of document
     * mapping.
     */
    companion object {
        @Exclude
        const val DAY_OFF: Long = -1
        @Exclude
        const val NO_BREAK: Long = 0
    }
}
