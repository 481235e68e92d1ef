/*
 * Paints one page onto a SurfaceHolder canvas, or onto a given canvas when there is no holder:
 * background colour, ruled grid lines and a stroke overlay bitmap, then the items laid out as
 * lines. drawPage flows items left to right from drawStart, wraps when a line is full or after a
 * break item, and draws a cursor before the item at cursorIndex. It also lowers drawEnd to the
 * last item that fits and records where each line starts. Callers post copies when a draw needs
 * its own range or dirty rectangle; copies share the overlay bitmap, which is locked whenever it
 * is drawn or recycled.
 */
package org.peltevia.handwrite.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.AppConstants;
import org.peltevia.handwrite.item.ItemType;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.utils.HardwareUtils;

public class PageRenderer implements Runnable {
    private static final String TAG = PageRenderer.class.getSimpleName();
    // use for compute display range
    public List<LineStart> lineStarts;
    public int backgroundColor;
    /**
     * Canvas drawn on when no holder is set.
     */
    public Canvas targetCanvas;
    /**
     * End of the drawn range; drawPage lowers it to the index where the page filled.
     */
    public int drawEnd;
    public List<WriteItem> items;
    public int width;
    public int lineHeight;
    /**
     * When false, break items are laid out but not drawn; other items are always drawn.
     */
    public boolean drawContent;
    public boolean drawGrid;
    public int cursorIndex;
    /**
     * Page offset applied to the background, grid and overlay, and to each item and the cursor.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Top of the first line of items.
     */
    public float startY;
    Drawable cursor;
    /**
     * Area to lock on the surface; null means the whole surface, and run() clears it after each
     * draw.
     */
    Rect dirtyRect;
    /**
     * Flat line segments, four floats each (x0, y0, x1, y1), in the form drawLines expects.
     */
    float[] gridLines;
    private SurfaceHolder holder;
    private int height;
    private int drawStart;
    /**
     * volatile so the draw thread reads an overlay set from another thread.
     */
    private volatile Bitmap overlay;
    private Matrix matrix;
    private Paint linePaint;
    private PointF cursorPoint;
    private RectF clipRect;
    private final float strokeWidth;

    public PageRenderer(List<WriteItem> items) {
        this(items, null, null,0,0,-1,-1);
    }

    public PageRenderer(List<WriteItem> items, SurfaceHolder holder, int lineHeight) {
        this(items, holder, null, 0, 0, lineHeight, -1);
    }

    /**
     * A negative lineHeight or strokeWidth selects the AnotherWriter.fortyDp or oneDp default; the
     * shorter constructors pass -1 where they give no value.
     */
    public PageRenderer(List<WriteItem> items, SurfaceHolder holder, Canvas canvas, int width, int height, int lineHeight, float strokeWidth) {
        matrix = new Matrix();
        lineStarts = new ArrayList<>();
        linePaint = new Paint();
        cursorPoint = new PointF();
        drawContent = true;
        drawGrid = true;
        backgroundColor = AppConstants.lightGrayColor;
        startY = AnotherWriter.fiveDp;
        clipRect = new RectF();

        this.items = items;
        this.holder = holder;
        this.targetCanvas = canvas;
        this.width = width;
        this.height = height;

        this.lineHeight = lineHeight<0? AnotherWriter.fortyDp.intValue():lineHeight;
        this.strokeWidth = strokeWidth<0? AnotherWriter.oneDp.floatValue():strokeWidth;

        linePaint.reset();
        linePaint.setAntiAlias(true);
        linePaint.setColor(AppConstants.grayColor);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(this.strokeWidth);

        // With a height of 0 the grid is empty; setHeight rebuilds it.
        buildGrid();

        clipRect.set(0, 0, width, height);
    }

    private void drawPage(Canvas canvas) {

        Log.v(TAG, String.format("drawStart %d drawEnd %d total %d", drawStart, drawEnd, drawEnd - drawStart));

        float y = startY;
        float x = 0.0f;
        lineStarts.clear();
        // The first line is recorded at the origin; each later line is added with the index of its
        // first item and its top y.
        lineStarts.add(new LineStart(drawStart, new PointF(0, 0)));
        int maxLineHeight = lineHeight;

        for (int i = drawStart; i <= drawEnd; i++) {
            // The cursor goes before item i, so a cursorIndex equal to drawEnd puts it after the
            // last item of the range.
            if (cursorIndex == i) {
                cursorPoint.set(x, y);
                if (cursor != null) {
                    canvas.save();
                    matrix.setTranslate(offsetX, offsetY);
                    matrix.postTranslate(x, y);
                    canvas.concat(matrix);
                    cursor.draw(canvas);
                    canvas.restore();
                }
                x = cursorPoint.x;
                y = cursorPoint.y;
            }

            // The loop reaches drawEnd only to place a cursor there; no item at drawEnd is drawn.
            if (i == drawEnd) {
                return;
            }

            // Indexes outside the list are skipped, so a range running past the items is
            // tolerated.
            if (i >= items.size() || i < 0) {
                continue;
            }

            WriteItem item = items.get(i);

            canvas.save();

            if (ItemType.BREAKLINE == item.getType()) {

                matrix.reset();
                matrix.setTranslate(offsetX, offsetY);
                // align baseline
                matrix.postTranslate(x, y + lineHeight * item.getRatio() - item.getHeight());

                canvas.concat(matrix);
                if (drawContent) {
                    item.draw(canvas);
                }

                // The next line starts below the tallest item of this one, and the height resets
                // for the new line.
                y += maxLineHeight;
                maxLineHeight = lineHeight;

                // Stops when the next line could not show three quarters of a line: with height
                // 400 and lineHeight 80, a line starting at 340 gives 340 + 60 >= 400. The page
                // then ends and drawEnd becomes this break's index.
                if (y + lineHeight * item.getRatio() * 3 / 4 >= height) {
                    drawEnd = i;
                    canvas.restore();
                    break;
                }

                lineStarts.add(new LineStart(i + 1, new PointF(0, y)));

                x = 0;

            } else {

                // check whether at end of line
                if (x + item.getWidth() >= width) {

                    // An item that would reach the right edge starts a new line; if that line does
                    // not fit, drawEnd becomes this item's index and the item is not drawn.
                    y += maxLineHeight;
                    maxLineHeight = lineHeight;

                    if (y + lineHeight * 3 / 4 >= height) {
                        drawEnd = i;
                        canvas.restore();
                        break;
                    }

                    lineStarts.add(new LineStart(i, new PointF(0, y)));

                    x = 0;

                }
                matrix.reset();
                matrix.setTranslate(offsetX, offsetY);
                // align baseline
                matrix.postTranslate(x, y + lineHeight * item.getRatio() - item.getHeight());
                canvas.concat(matrix);
                item.draw(canvas);

                // Items with a ratio above 1 raise the line height, pushing the next line further
                // down.
                maxLineHeight = Math.max(maxLineHeight, lineHeight * item.getRatio());


                x += item.getWidth();
            }

            canvas.restore();
        }
    }

    /**
     * Builds one horizontal line for each whole line height that fits, starting one line height
     * down: height 400 and lineHeight 80 give five lines at y 80 to 400, in 20 floats.
     */
    private void buildGrid() {
        gridLines = new float[Math.abs((int) Math.floor(height / lineHeight) * 4)];
        float y = lineHeight;
        for (int j = 0; j < gridLines.length; j += 4) {
            gridLines[j + 0] = 0;
            gridLines[j + 1] = y;
            gridLines[j + 2] = width;
            gridLines[j + 3] = y;
            y += lineHeight;
        }
    }

    /**
     * Builds a separate renderer over the same item list and overlay, with a rebuilt grid, so it
     * can be queued while the original keeps changing. setOverlay recycles nothing here, since the
     * copy's overlay starts null. The dirty rectangle is shared by reference.
     */
    public final PageRenderer copy() {
        PageRenderer renderer = new PageRenderer(items,holder,targetCanvas,width,height,lineHeight,strokeWidth);
        renderer.setRange(drawStart, drawEnd, cursorIndex);
        renderer.setOverlay(overlay);
        renderer.startY = startY;
        renderer.targetCanvas = targetCanvas;
        renderer.backgroundColor = backgroundColor;
        renderer.drawGrid = drawGrid;
        renderer.cursor = cursor;
        renderer.offsetX = offsetX;
        renderer.offsetY = offsetY;
        renderer.dirtyRect = dirtyRect;
        renderer.drawContent = drawContent;
        return renderer;
    }

    public final void setHeight(int height) {
        this.height = height;
        buildGrid();
    }

    public final void setRange(int drawStart, int drawEnd, int cursorIndex) {
        this.drawStart = drawStart;
        this.drawEnd = drawEnd;
        this.cursorIndex = cursorIndex;
    }

    public final void setOverlay(Bitmap overlay) {
        // Copies hold the same bitmap, so recycling it on replacement is why run() checks
        // isRecycled under the same lock.
        if (this.overlay != null && this.overlay != overlay && !this.overlay.isRecycled()) {
            if (!HardwareUtils.isRecycleDisabled()) {
                // Held while recycling, as run() holds it while drawing.
                synchronized (this.overlay) {
                    this.overlay.recycle();
                }
            }
        }
        this.overlay = overlay;
    }

    @Override
    public Object clone(){
        return this.copy();
    }

    @Override
    public void run() {
        Canvas canvas;

        // Locking only the dirty rectangle limits the redraw to that area.
        if (holder != null) {
            if (dirtyRect == null) {
                canvas = holder.lockCanvas();
            } else {
                canvas = holder.lockCanvas(dirtyRect);
            }
        } else {
            canvas = targetCanvas;
        }

        // A null canvas, as when the surface is not ready, skips the draw.
        if (canvas == null) {
            return;
        }

        long start = System.nanoTime();

        // The offset covers only the background, grid and overlay; it is undone before drawPage,
        // which adds the offsets in its own matrices.
        canvas.save();

        canvas.translate(offsetX, offsetY);

        canvas.drawColor(backgroundColor);

        if (drawGrid) {
            canvas.drawLines(gridLines, linePaint);
        }

        Bitmap bitmap = overlay;
        if (bitmap != null) {
            // Held so that another thread cannot recycle it between the check and the draw.
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    RectF dst = new RectF(0, 0, width, height);
                    // Stretches the overlay to the page size without keeping its aspect ratio.
                    canvas.drawBitmap(bitmap, null, dst, null);
                }
            }
        }

        canvas.restore();

        if (items != null) {
            // Layout exceptions are caught so the canvas is still unlocked and posted below.
            try {
                drawPage(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (holder != null) {
            holder.unlockCanvasAndPost(canvas);
        }

        long end = System.nanoTime();

        Log.d(TAG, String.format("drawDruation: %d ms, only dirtRect: %b ", (end - start) / 1000 / 1000, dirtyRect != null));

        // Clearing the rectangle makes a later run of this same instance redraw the whole surface.
        dirtyRect = null;

    }
}
