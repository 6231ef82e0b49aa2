/*
 * Holds one selectable entry: a value, a display label and a selected flag. All three can be
 * changed through setters and start as null, null and false.
 */
package net.selvovex.appointmentsplanner.reports.tabs.exports;

public class StateVO {

    private String value;
    private String label;
    private boolean selected;

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
