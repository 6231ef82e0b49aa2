/*
 * Base class for a drawer entry. It holds an icon resource and a title fixed at construction, plus
 * a visibility that the adapter applies to the row's divider. Subclasses supply the action through
 * execute().
 */
package net.selvovex.appointmentsplanner.drawer.view;

import android.view.View;

import net.selvovex.appointmentsplanner.drawer.interfaces.ClickableOption;

public abstract class NavigationDrawerOptionViewModel implements ClickableOption {

    /**
     * Dividers stay hidden unless setVisibility is called with another View constant.
     */
    private int visibility = View.GONE;
    private int iconResId;
    private String title;

    public NavigationDrawerOptionViewModel(int icon, String title) {
        this.iconResId = icon;
        this.title = title;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
