/*
 * Empty abstract base type in the day package with no members.
 */
package net.selvovex.appointmentsplanner.day;

public abstract class DayBaseComponent {

}
