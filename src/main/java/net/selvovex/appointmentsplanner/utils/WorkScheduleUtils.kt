/*
 * Maps a day of the week and a week of a repeating schedule onto four stored time fields of a
 * WorkScheduleCloudItem, and works out which week of the repetition a date falls in. Every read
 * and write goes through fieldsOf, which turns the pair into one DayFields entry of a fixed table.
 * getWeekParity yields the weekNumber that the getters and the setter take, and isTimeRangeSet
 * judges the pairs the getters return. The object keeps no mutable state; only the item passed in
 * is read or changed.
 */
package net.selvovex.appointmentsplanner.utils

import net.selvovex.appointmentsplanner.workschedule.view.WorkScheduleCloudItem
import java.util.Calendar
import kotlin.reflect.KMutableProperty1

/**
 * Reads and writes the per-day fields of a WorkScheduleCloudItem. day is a Calendar day of week
 * (Calendar.SUNDAY is 1); weekNumber is zero-based (0 is the first week's fields, 1 the Week2 and
 * 2 the Week3 fields). An unknown day is read as Monday and an unknown week as the first week.
 * Times are seconds after midnight.
 */
object WorkScheduleUtils {

    /**
     * One day of one week: references to the item's Long start, end, break start and break end
     * properties. Calling get or set on a reference reads or writes that property of whichever
     * item is passed, so one table serves every item.
     */
    private class DayFields(
        val start: KMutableProperty1<WorkScheduleCloudItem, Long>,
        val end: KMutableProperty1<WorkScheduleCloudItem, Long>,
        val breakStart: KMutableProperty1<WorkScheduleCloudItem, Long>,
        val breakEnd: KMutableProperty1<WorkScheduleCloudItem, Long>
    )

    /**
     * Keyed by the Calendar day constant. Each list holds three entries, and the list index is the
     * weekNumber. All seven days are present, so the Monday fallback in fieldsOf always finds an
     * entry.
     */
    private val fields: Map<Int, List<DayFields>> = mapOf(
        Calendar.SUNDAY to listOf(
            DayFields(WorkScheduleCloudItem::sundayStartTime, WorkScheduleCloudItem::sundayEndTime, WorkScheduleCloudItem::sundayBreakStartTime, WorkScheduleCloudItem::sundayBreakEndTime),
            DayFields(WorkScheduleCloudItem::sundayWeek2StartTime, WorkScheduleCloudItem::sundayWeek2EndTime, WorkScheduleCloudItem::sundayWeek2BreakStartTime, WorkScheduleCloudItem::sundayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::sundayWeek3StartTime, WorkScheduleCloudItem::sundayWeek3EndTime, WorkScheduleCloudItem::sundayWeek3BreakStartTime, WorkScheduleCloudItem::sundayWeek3BreakEndTime)
        ),
        Calendar.MONDAY to listOf(
            DayFields(WorkScheduleCloudItem::mondayStartTime, WorkScheduleCloudItem::mondayEndTime, WorkScheduleCloudItem::mondayBreakStartTime, WorkScheduleCloudItem::mondayBreakEndTime),
            DayFields(WorkScheduleCloudItem::mondayWeek2StartTime, WorkScheduleCloudItem::mondayWeek2EndTime, WorkScheduleCloudItem::mondayWeek2BreakStartTime, WorkScheduleCloudItem::mondayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::mondayWeek3StartTime, WorkScheduleCloudItem::mondayWeek3EndTime, WorkScheduleCloudItem::mondayWeek3BreakStartTime, WorkScheduleCloudItem::mondayWeek3BreakEndTime)
        ),
        Calendar.TUESDAY to listOf(
            DayFields(WorkScheduleCloudItem::tuesdayStartTime, WorkScheduleCloudItem::tuesdayEndTime, WorkScheduleCloudItem::tuesdayBreakStartTime, WorkScheduleCloudItem::tuesdayBreakEndTime),
            DayFields(WorkScheduleCloudItem::tuesdayWeek2StartTime, WorkScheduleCloudItem::tuesdayWeek2EndTime, WorkScheduleCloudItem::tuesdayWeek2BreakStartTime, WorkScheduleCloudItem::tuesdayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::tuesdayWeek3StartTime, WorkScheduleCloudItem::tuesdayWeek3EndTime, WorkScheduleCloudItem::tuesdayWeek3BreakStartTime, WorkScheduleCloudItem::tuesdayWeek3BreakEndTime)
        ),
        Calendar.WEDNESDAY to listOf(
            DayFields(WorkScheduleCloudItem::wednesdayStartTime, WorkScheduleCloudItem::wednesdayEndTime, WorkScheduleCloudItem::wednesdayBreakStartTime, WorkScheduleCloudItem::wednesdayBreakEndTime),
            DayFields(WorkScheduleCloudItem::wednesdayWeek2StartTime, WorkScheduleCloudItem::wednesdayWeek2EndTime, WorkScheduleCloudItem::wednesdayWeek2BreakStartTime, WorkScheduleCloudItem::wednesdayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::wednesdayWeek3StartTime, WorkScheduleCloudItem::wednesdayWeek3EndTime, WorkScheduleCloudItem::wednesdayWeek3BreakStartTime, WorkScheduleCloudItem::wednesdayWeek3BreakEndTime)
        ),
        Calendar.THURSDAY to listOf(
            DayFields(WorkScheduleCloudItem::thursdayStartTime, WorkScheduleCloudItem::thursdayEndTime, WorkScheduleCloudItem::thursdayBreakStartTime, WorkScheduleCloudItem::thursdayBreakEndTime),
            DayFields(WorkScheduleCloudItem::thursdayWeek2StartTime, WorkScheduleCloudItem::thursdayWeek2EndTime, WorkScheduleCloudItem::thursdayWeek2BreakStartTime, WorkScheduleCloudItem::thursdayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::thursdayWeek3StartTime, WorkScheduleCloudItem::thursdayWeek3EndTime, WorkScheduleCloudItem::thursdayWeek3BreakStartTime, WorkScheduleCloudItem::thursdayWeek3BreakEndTime)
        ),
        Calendar.FRIDAY to listOf(
            DayFields(WorkScheduleCloudItem::fridayStartTime, WorkScheduleCloudItem::fridayEndTime, WorkScheduleCloudItem::fridayBreakStartTime, WorkScheduleCloudItem::fridayBreakEndTime),
            DayFields(WorkScheduleCloudItem::fridayWeek2StartTime, WorkScheduleCloudItem::fridayWeek2EndTime, WorkScheduleCloudItem::fridayWeek2BreakStartTime, WorkScheduleCloudItem::fridayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::fridayWeek3StartTime, WorkScheduleCloudItem::fridayWeek3EndTime, WorkScheduleCloudItem::fridayWeek3BreakStartTime, WorkScheduleCloudItem::fridayWeek3BreakEndTime)
        ),
        Calendar.SATURDAY to listOf(
            DayFields(WorkScheduleCloudItem::saturdayStartTime, WorkScheduleCloudItem::saturdayEndTime, WorkScheduleCloudItem::saturdayBreakStartTime, WorkScheduleCloudItem::saturdayBreakEndTime),
            DayFields(WorkScheduleCloudItem::saturdayWeek2StartTime, WorkScheduleCloudItem::saturdayWeek2EndTime, WorkScheduleCloudItem::saturdayWeek2BreakStartTime, WorkScheduleCloudItem::saturdayWeek2BreakEndTime),
            DayFields(WorkScheduleCloudItem::saturdayWeek3StartTime, WorkScheduleCloudItem::saturdayWeek3EndTime, WorkScheduleCloudItem::saturdayWeek3BreakStartTime, WorkScheduleCloudItem::saturdayWeek3BreakEndTime)
        )
    )

    private fun fieldsOf(day: Int, weekNumber: Int): DayFields {
        // getValue cannot throw here, because MONDAY is a key of the table; a day such as 0 or 8
        // reads Monday's fields.
        val weeks = fields[day] ?: fields.getValue(Calendar.MONDAY)
        // getOrElse also catches a negative index: weekNumber -1 and weekNumber 3 both give
        // weeks[0] rather than an exception.
        return weeks.getOrElse(weekNumber) { weeks[0] }
    }

    /**
     * Returns (start, end) of the working hours as stored, unchecked; pass the pair to
     * isTimeRangeSet before treating it as hours.
     */
    fun getWorkTimes(item: WorkScheduleCloudItem, day: Int, weekNumber: Int): Pair<Long, Long> {
        val f = fieldsOf(day, weekNumber)
        return Pair(f.start.get(item), f.end.get(item))
    }

    /**
     * Same lookup as getWorkTimes, for the break fields.
     */
    fun getBreakTimes(item: WorkScheduleCloudItem, day: Int, weekNumber: Int): Pair<Long, Long> {
        val f = fieldsOf(day, weekNumber)
        return Pair(f.breakStart.get(item), f.breakEnd.get(item))
    }

    /**
     * Writes both ends into the same day and week, changing the passed item in place; the values
     * are stored as given.
     */
    fun setBreakTimes(item: WorkScheduleCloudItem, day: Int, weekNumber: Int, start: Long, end: Long) {
        val f = fieldsOf(day, weekNumber)
        f.breakStart.set(item, start)
        f.breakEnd.set(item, end)
    }

    /**
     * A day off is stored as -1 (DAY_OFF) and "no break" as 0 to 0, so a range counts as set only
     * when both ends are zero or more and they differ.
     */
    fun isTimeRangeSet(start: Long, end: Long): Boolean = start >= 0 && end >= 0 && start != end

    /**
     * Which of the schedule's weeks (0, 1 or 2) today's week is. Weeks are counted from a fixed
     * first week (the one starting Sunday 4 or Monday 5 January 1970, following isSundayStart)
     * and taken modulo the schedule length: workScheduleType 0 repeats every week, 1 every two
     * weeks and 2 every three weeks.
     */
    fun getWeekParity(isSundayStart: Boolean, item: WorkScheduleCloudItem, today: Calendar): Int {
        val cycle = item.workScheduleType + 1
        // A one-week schedule is always in week 0. Returning here also keeps a cycle of zero or
        // below, from a negative type, away from floorMod, which throws for a modulus of zero.
        if (cycle <= 1) return 0
        // Adds the Calendar's zone and daylight-saving offsets so that days break at local
        // midnight: 00:30 local in a UTC+2 zone is 22:30 UTC of the day before, and the offset
        // moves it back onto the local date.
        val localMillis = today.timeInMillis + today.get(Calendar.ZONE_OFFSET) + today.get(Calendar.DST_OFFSET)
        // floorDiv rounds toward minus infinity, so instants before 1970 still land on the right
        // day. Epoch day 0 is Thursday 1 January 1970.
        val epochDay = Math.floorDiv(localMillis, 24L * 60 * 60 * 1000)
        val firstWeekStartDay = if (isSundayStart) 3L else 4L
        // Example with a Sunday start: epoch day 10 (Sunday 11 January 1970) gives (10 - 3) / 7 =
        // 1, and epoch day 0 gives floorDiv(-3, 7) = -1.
        val weekIndex = Math.floorDiv(epochDay - firstWeekStartDay, 7L)
        // floorMod keeps the result between 0 and cycle - 1 even for negative indexes: with a
        // two-week cycle, week 1 and week -1 both give 1, so weeks before the first one still
        // alternate.
        return Math.floorMod(weekIndex, cycle.toLong()).toInt()
    }
}
