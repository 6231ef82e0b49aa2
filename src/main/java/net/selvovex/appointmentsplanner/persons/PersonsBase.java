/*
 * Empty abstract base type with no members or behaviour.
 */
package net.selvovex.appointmentsplanner.persons;

public abstract class PersonsBase {
}
