/*
 * Holds the drawing settings that stroke renderers share (quality level, stroke width, color and
 * render speed) on top of the worker thread, and leaves building result items from a StrokeState
 * to subclasses.
 */
package org.peltevia.handwrite.render;

import java.util.List;

import org.peltevia.handwrite.StrokeState;
import org.peltevia.handwrite.item.WriteItem;

public abstract class BaseRenderer extends RenderThread<StrokeState>{
    protected int quality = StrokeSize.SMALL;
    protected int strokeWidth = 2;
    protected String color = "#000000";
    protected RenderSpeed speed;
    public final void setQuality(int quality) {
        this.quality = quality;
    }

    public static final class StrokeSize {
        public static final int SMALL = 1;
        public static final int MEDIUM = 2;
        public static final int LARGE = 3;
        private static final int[] VALUES = new int[]{SMALL, MEDIUM, LARGE};

        public static int[] values() {
            // Returns a clone, so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        protected StrokeSize() {
        }
    }


    public final void setColor(String color) {
        this.color = color;
    }



    @Override protected abstract List<WriteItem> buildResults(StrokeState target);


    /**
     * The RenderThread constructor calls this before this class's field initializers run, so speed
     * must keep no initializer or it would overwrite the FATEST value set there.
     */
    @Override public final void setSpeed(RenderSpeed speed) {
        this.speed = speed;

    }

}
