/*
 * Holds the current list of WriteItem strokes in a lazily created shared instance and notifies
 * Observers whenever the list is replaced or cleared.
 */
package org.peltevia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.peltevia.handwrite.item.WriteItem;

public final class StrokeManager extends Observable {
    private static StrokeManager instance;

    public List<WriteItem> strokes;

    public StrokeManager() {
        this.strokes = new ArrayList<WriteItem>();
    }

    public final void setStrokes(List<WriteItem> strokes) {
        this.strokes.clear();
        this.strokes.addAll(strokes);
        // Observable only delivers notifyObservers after setChanged, so both calls are needed for
        // observers to hear of the change.
        this.setChanged();
        this.notifyObservers();
    }

    public static StrokeManager getInstance() {
        if (instance == null) {
            instance = new StrokeManager();
        }
        return instance;
    }

    public final void clear() {
        this.strokes.clear();
        this.setChanged();
        this.notifyObservers();
    }
}
