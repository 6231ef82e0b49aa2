/*
 * Lists three theme choices, each with an integer value.
 */
package net.selvovex.appointmentsplanner.theme

enum class Theme(val value: Int) {
    SYSTEM(0),
    LIGHT(1),
    DARK(2)
}
