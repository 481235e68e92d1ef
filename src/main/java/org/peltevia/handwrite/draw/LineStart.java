/*
 * Records the item index and top position where a laid-out line begins.
 */
package org.peltevia.handwrite.draw;

import android.graphics.PointF;

public final class LineStart {
    public int index;
    public PointF position;

    public LineStart(int index, PointF position) {
        this.index = index;
        this.position = position;
    }
}
