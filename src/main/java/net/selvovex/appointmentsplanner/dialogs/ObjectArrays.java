/*
 * Copies an array into a read-only list, rejecting null elements.
 */
package net.selvovex.appointmentsplanner.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ObjectArrays {

    public static List toUnmodifiableList(Object[] arr) {
        ArrayList<Object> lst = new ArrayList<>(arr.length);
        for(Object item : arr) {
            // A null element throws NullPointerException, and any list already built is discarded.
            lst.add(Objects.requireNonNull(item));
        }
        return Collections.unmodifiableList(lst);
    }

}
