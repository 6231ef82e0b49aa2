/*
 * Declares an empty singleton object with no members or behaviour.
 */
package net.selvovex.appointmentsplanner.firebase

object ROldFirebaseAuth
