/*
 * Empty abstract base class with no members or behaviour.
 */
package net.selvovex.appointmentsplanner.widgets;

public abstract class WidgetBase {
}
