/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package net.selvovex.appointmentsplanner.datastore;

public abstract class BaseExporter {
}
