/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.selvovex.appointmentsplanner.reports.tabs.exports;

public abstract class ExportFieldBase {
}
