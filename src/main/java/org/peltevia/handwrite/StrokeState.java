/*
 * Holds the settings of one stroke in mutable fields with plain getters and setters that store
 * values unchecked; rects and gesture are public fields with no accessors.
 */
package org.peltevia.handwrite;

import android.gesture.Gesture;
import android.graphics.RectF;

import java.util.List;

/**
 * Mutable stroke state. strokeSize of -1 means the default stroke width, and scale starts at 1.0.
 */
public final class StrokeState {
	public List<RectF> rects;
    protected boolean multiLines = false;
    protected float scale = 1.0f;
    protected int strokeSize = -1;
    public Gesture gesture;
    /**
     * Has no initializer, so it reads 0 until setPatchLines is called.
     */
    protected int patchLines;

    public final int getStrokeSize() {
        return strokeSize;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Stored as given, so passing -1 restores the default width the class comment describes.
     */
    public final void setStrokeSize(int strokeSize) {
        this.strokeSize = strokeSize;
    }

    public final void setMultiLines(boolean multiLines) {
        this.multiLines = multiLines;
    }

    public final float getScale() {
        return scale;
    }

    public final void setPatchLines(int patchLines) {
        this.patchLines = patchLines;
    }

    public final boolean isMultiLines() {
        return multiLines;
    }

    public final int getPatchLines() {
        return patchLines;
    }
}
