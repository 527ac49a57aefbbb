/*
 * Holds one row's components in insertion order; add returns the row for chaining.
 */
package deit;

import java.util.Vector;

public final class ComponentRow {

    Vector items;

    public ComponentRow(Grid grid) {
        items = new Vector();
    }

    public final ComponentRow add(Component c) {
        items.addElement(c);
        return this;
    }
}
