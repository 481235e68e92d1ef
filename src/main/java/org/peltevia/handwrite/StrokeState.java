package org.peltevia.handwrite;

import android.gesture.Gesture;
import android.graphics.RectF;

import java.util.List;

/**
 * Mutable stroke state. selectedIndex of -1 means nothing is selected, and scale starts at 1.0.
 */
public final class StrokeState {
	/**
	 * Public and never set here, so it is null until a caller assigns it.
	 */
	public List<RectF> rects;
    protected boolean cancelled = false;
    protected float scale = 1.0f;
    protected int selectedIndex = -1;
    public Gesture gesture;
    protected int width;

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final float getScale() {
        return scale;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final int getWidth() {
        return width;
    }
}
