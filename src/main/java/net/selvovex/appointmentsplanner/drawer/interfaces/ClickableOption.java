/*
 * Single-action callback that the drawer runs when the user picks an option.
 */
package net.selvovex.appointmentsplanner.drawer.interfaces;

public interface ClickableOption {
    void execute();
}
