/*
 * Writer view whose excluded area is supplied by the subclass through getDynamicMask on every
 * draw. After the overlay draws its own gesture, it draws the page lines and rule lines. It then
 * repaints the gesture path with gesPaint clipped to everything outside that mask.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

public abstract class ADynamicPatchWriter extends AWriter {

    public ADynamicPatchWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ADynamicPatchWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ADynamicPatchWriter(Context context, Class<? extends AGestureParseTask> parser) {
        super(context, parser);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (lineCoords != null) {
            canvas.drawLines(lineCoords, linePaint);
        }
        if (ruleCoords != null) {
            canvas.drawLines(ruleCoords, rulePaint);
        }
        Gesture ges = getGesture();
        RectF clip = getDynamicMask();
        // The path is repainted only when a non-empty mask exists. Outside the mask it is covered
        // in gesPaint's light gray, which is wider than the gesture stroke, so only the part
        // inside the mask keeps the overlay's own gesture color.
        if (ges != null && clip != null && !clip.isEmpty()) {
            canvas.clipRect(clip, Region.Op.DIFFERENCE);
            canvas.drawPath(ges.toPath(), gesPaint);
        }
    }

    /**
     * @return 绘制手势时排除的区域
     */
    public abstract RectF getDynamicMask();
}
