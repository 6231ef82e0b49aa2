/*
 * An abstract type that declares no fields, methods or constructors.
 */
package net.selvovex.appointmentsplanner.datastore;

public abstract class AbstractDatastoreHelper {
}
