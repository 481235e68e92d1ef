/*
 * Draws a FrameLayout whose background is a set of translucent rectangles, supplied as rows
 * through setBGRects and painted in onDraw beneath the children. Rows alternate between two paints
 * by index. setPatchLines instead splits every rectangle into equal horizontal bands of
 * alternating paint. Both setters store state and call invalidate, so the next draw pass picks up
 * the change.
 */
package org.peltevia.handwrite.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BGFrameLayout extends FrameLayout {

    /**
     * Rows of rectangles in view coordinates; a null or empty row is skipped but still counts
     * toward the even/odd alternation of the rows after it.
     */
    private List<List<RectF>> rectRows = new ArrayList<>();

    private Paint evenPaint, oddPaint,altEvenPaint;
    private Paint accentPaint;

    public BGFrameLayout(Context context) {
        super(context);
        initPaints();
    }

    public BGFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BGFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BGFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        evenPaint = new Paint();
        oddPaint = new Paint();
        altEvenPaint = new Paint();
        accentPaint = new Paint();

        evenPaint.setColor(Color.parseColor("#10008800"));
        oddPaint.setColor(Color.parseColor("#10880088"));
        altEvenPaint.setColor(Color.parseColor("#10008800"));
        accentPaint.setColor(Color.parseColor("#10008888"));

        // A ViewGroup skips onDraw by default; without this call the rectangles would never be
        // painted.
        setWillNotDraw(false);
    }

    /**
     * Number of bands per rectangle; zero or less, the initial state, draws each rectangle whole
     * in its row's paint.
     */
    private int patchLines = -1;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw background rects, rows in alternating colors
        int rowCount = this.rectRows.size();

        int rowIndex;
        int patchIndex;

        Paint appropriatePaint;
        for(rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            List<RectF> row = this.rectRows.get(rowIndex);
            if (row != null && row.size() != 0) {
                if (rowIndex % 2 == 0) {
                    appropriatePaint = evenPaint;
                } else {
                    appropriatePaint = oddPaint;
                }

                for (RectF rect : row) {
                    // In band mode the row paint is replaced: band 1 uses evenPaint, band 2
                    // oddPaint, and so on, whatever the row index.
                    if (this.patchLines > 0) {
                        // split the rect into patchLines horizontal bands of alternating colors
                        float eachHeight = rect.height() / patchLines;
                        for (patchIndex = 1; patchIndex <= this.patchLines; patchIndex ++) {
                            if (patchIndex % 2 == 0) {
                                appropriatePaint = oddPaint;
                            } else {
                                appropriatePaint = evenPaint;
                            }
                            tempRect.set(rect.left, rect.top + (patchIndex - 1) * eachHeight, rect.right, rect.top + patchIndex * eachHeight);
                            canvas.drawRect(tempRect, appropriatePaint);
                        }
                    } else {
                        canvas.drawRect(rect, appropriatePaint);
                    }
                }
            }
        }
    }

    /**
     * Copies the outer list's entries, so later changes to the caller's outer list do not affect
     * drawing, while the inner lists stay shared.
     */
    public void setBGRects(List<List<RectF>> rows) {
        this.rectRows.clear();
        this.rectRows.addAll(rows);
        invalidate();
    }


    /**
     * Reused for each band in onDraw so drawing allocates no new rectangles.
     */
    private RectF tempRect = new RectF();


    public void setPatchLines(int patchLines) {
        this.patchLines = patchLines;
        invalidate();
    }
}
