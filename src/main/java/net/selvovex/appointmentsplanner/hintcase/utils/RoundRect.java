/*
 * Declares an empty public class with no fields or methods.
 */
package net.selvovex.appointmentsplanner.hintcase.utils;

public class RoundRect {
}
