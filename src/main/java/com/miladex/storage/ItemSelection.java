/*
 * Holds the chosen positions in a LinkedHashSet, so each position appears at most once and
 * iteration follows pick order.
 */
package com.miladex.storage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The adapter positions picked in selection mode, in the order they were picked.
 */
public class ItemSelection {
    private final Set<Integer> positions = new LinkedHashSet<>();

    public void toggle(int position) {
        // remove returns false when the position was absent, so this one call both tests and
        // deselects; toggling 3 twice leaves it unselected.
        if (!positions.remove(position)) {
            positions.add(position);
        }
    }

    public boolean isSelected(int position) {
        return positions.contains(position);
    }

    public int getCount() {
        return positions.size();
    }

    public Collection<Integer> getSelectedPositions() {
        return positions;
    }

    public void clear() {
        positions.clear();
    }
}
