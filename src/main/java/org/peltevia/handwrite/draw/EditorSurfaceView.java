/*
 * Captures finger strokes on a SurfaceView. It smooths them into cubic Bézier segments, stamps
 * those dot by dot onto an offscreen bitmap, and hands that bitmap to a PageRenderer as an overlay
 * above laid-out handwritten items. Each touch event feeds addPoint, which keeps a sliding window
 * of points, derives control points, picks a width from stroke speed and calls drawBezier.
 * onTouchEvent then posts a copy of the renderer, limited to the touched area, to a LooperThread.
 * Changes in the PagedItemList reach the renderer through an observer that updates its draw range
 * and reposts it, and the draw thread is started on demand and quit when the surface is destroyed.
 */
package org.peltevia.handwrite.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.peltevia.AnotherWriter;
import org.peltevia.R;
import org.peltevia.handwrite.HandwriteCallback;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.pen.PenType;
import org.peltevia.utils.BezierCurve;
import org.peltevia.utils.HardwareUtils;
import org.peltevia.utils.Point;
import org.peltevia.utils.Segment;

public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = EditorSurfaceView.class.getSimpleName();
    /**
     * Set true whenever a point is added or a bitmap is loaded, and false by reset().
     */
    public boolean hasScrawl;
    public PenType penType = PenType.PENCIL;
    public PageRenderer renderer;
    public PagedItemList pagedItems;
    /**
     * Position of the last dot placed by the PENCIL_DASH pen, used to space dots at least
     * minDistance apart; it is kept from one stroke to the next.
     */
    float lastX = 0;
    float lastY = 0;
    private RectF tempRect = new RectF();
    /**
     * Sliding window of stroke points: addPoint draws once it holds four and then drops the
     * oldest, so three remain between calls once drawing has begun.
     */
    private List<Point> points;
    private Paint bitmapPaint = new Paint();
    public Paint strokePaint = new Paint();
    private Path path = new Path();
    /**
     * Offscreen stroke bitmap and the canvas drawing into it, created lazily at the view's size by
     * ensureScrawlBitmap.
     */
    private Bitmap scrawl = null;
    private Canvas canvas = null;
    /**
     * Source rectangle covering the whole brush image, set when the brush is decoded.
     */
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    /**
     * Smoothed speed and stroke width carried from one Bézier segment to the next.
     */
    private float lastVelocity;
    private float lastWidth;
    /**
     * Minimum spacing between PENCIL_DASH dots; setScrawlWidth resets it to 1.5 times the stroke
     * width.
     */
    private float minDistance = dpToPx(10);
    private int minWidth = dpToPx(5);
    private int maxWidth = dpToPx(12);
    /**
     * Share of the newest segment length in the smoothed velocity; the rest comes from
     * lastVelocity.
     */
    private float velocityFilterWeight = 0.6f;
    private Bitmap brushBitmap;
    private float downX;
    private float downY;
    /**
     * Bounds of what the current touch event drew, padded by maxWidth before the renderer receives
     * it as its dirty rectangle.
     */
    private RectF dirtyArea;
    private LooperThread drawThread;
    private Observer observer = new UpdateObserver();
    private HandwriteCallback callBack;

    public EditorSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        points = new ArrayList<>();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        strokePaint.setStrokeWidth(dpToPx(6));

        dirtyArea = new RectF();

        getHolder().addCallback(this);

        pagedItems = new PagedItemList();
        // With the observer registered, each page status change from the list reaches
        // UpdateObserver.
        pagedItems.addObserver(observer);

        int width = PagedItemList.getDefaultWordWidth();
        int lineHeight = PagedItemList.getDefaultLineHeight().intValue();

        // The draw thread starts before any surface exists; surfaceCreated posts the first full
        // draw.
        ensureDrawThread();
        renderer = new PageRenderer(pagedItems.getItems(), getHolder(), lineHeight);

        // The cursor drawable is sized one default word wide and one line high.
        Drawable cursor = context.getResources().getDrawable(R.drawable.color_cursor);
        cursor.setBounds(0, 0, width, lineHeight);
        renderer.cursor = cursor;

        // The view has no size yet, so scrawl stays null here and the first touch allocates it.
        reset();
    }

    /**
     * Scales by the screen's horizontal dpi over 160 and rounds, so 10 dp at an xdpi of 320 gives
     * 20 px.
     */
    private int dpToPx(float dp) {
        Resources r = getResources();
        float px = dp * (r.getDisplayMetrics().xdpi / 160f);
        return Math.round(px);
    }

    /**
     * Derives the two Bézier control points around p1 from the midpoints of its neighbouring
     * chords, weighting them by chord length and shifting both so the weighted point lands on p1.
     * For p0 (0,0), p1 (10,0), p2 (10,10): the midpoints are (5,0) and (10,5), k is 0.5 and the
     * weighted point is (7.5,2.5). The shift (2.5,-2.5) then gives (7.5,-2.5) before p1 and
     * (12.5,2.5) after it.
     */
    private static Segment computeControlPoints(Point p0, Point p1, Point p2) {
        float dx1 = p0.x - p1.x;
        float dy1 = p0.y - p1.y;
        float dx2 = p1.x - p2.x;
        float dy2 = p1.y - p2.y;

        Point m1 = new Point((p0.x + p1.x) / 2.0f, (p0.y + p1.y) / 2.0f);
        Point m2 = new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
        float d1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float d2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

        float dxm = m1.x - m2.x;
        float dym = m1.y - m2.y;
        float k = d2 / (d1 + d2);
        // k is NaN when both chords have zero length; 0 then puts the weighted point on m2.
        if (Float.isNaN(k)) {
            k = 0.0f;
        }
        Point cm = new Point(dxm * k + m2.x, k * dym + m2.y);

        // shift both midpoints so that the curve passes through p1
        float tx = p1.x - cm.x;
        float ty = p1.y - cm.y;
        Point cp1 = new Point(m1.x + tx, m1.y + ty);
        Point cp2 = new Point(tx + m2.x, ty + m2.y);

        return new Segment(cp1, cp2);
    }

    /**
     * Resets the dirty area to the box spanned by the down position and the current event
     * position.
     */
    private void initDirtyRect(float x, float y) {
        dirtyArea.left = Math.min(downX, x);
        dirtyArea.right = Math.max(downX, x);
        dirtyArea.top = Math.min(downY, y);
        dirtyArea.bottom = Math.max(downY, y);
    }

    /**
     * Grows the dirty area to include a drawn point; the radius is added only on a side the point
     * falls outside of, so a point inside the box leaves it unchanged.
     */
    private void expandDirtyRect(float historicalX, float historicalY, float radius) {
        if (historicalX < dirtyArea.left) {
            dirtyArea.left = historicalX - radius;
        } else if (historicalX > dirtyArea.right) {
            dirtyArea.right = historicalX + radius;
        }
        if (historicalY < dirtyArea.top) {
            dirtyArea.top = historicalY - radius;
        } else if (historicalY > dirtyArea.bottom) {
            dirtyArea.bottom = historicalY + radius;
        }
    }

    /**
     * Samples the cubic curve once per unit of approximate length and stamps a mark at each
     * sample, so a curve shorter than one unit draws nothing. Only the brush uses the interpolated
     * width; the other pens draw at the paint's stroke width, which is restored at each sample and
     * at the end.
     */
    private void drawBezier(BezierCurve curve, float startWidth, float endWidth) {
        ensureScrawlBitmap();

        float originalWidth = strokePaint.getStrokeWidth();
        float widthDelta = endWidth - startWidth;

        float drawSteps = (float) Math.floor(curve.approximateLength());

        // t stays below 1, so the end point is not drawn here; the next segment starts at it.
        for (int i = 0; i < drawSteps; i++) {
            float t = i / drawSteps;
            float tt = t * t;
            float ttt = tt * t;

            float u = 1 - t;
            float uu = u * u;
            float uuu = uu * u;

            // Cubic Bernstein form: (1-t)^3 start + 3(1-t)^2 t control1 + 3(1-t) t^2 control2 +
            // t^3 end.
            float x = uuu * curve.start.x;
            x += 3 * uu * t * curve.control1.x;
            x += 3 * u * tt * curve.control2.x;
            x += ttt * curve.end.x;

            float y = uuu * curve.start.y;
            y += 3 * uu * t * curve.control1.y;
            y += 3 * u * tt * curve.control2.y;
            y += ttt * curve.end.y;

            // Width eases by t cubed, so it stays near startWidth for most of the curve: halfway
            // along, only one eighth of the change has been applied.
            float width = startWidth + ttt * widthDelta;
            float halfWidth = width / 2;

            switch (penType) {
                case BRUSH:
                    // loadBrush decodes only on its first call; later calls stop at the null
                    // check.
                    loadBrush();
                    dstRect.set(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth);
                    canvas.drawBitmap(brushBitmap, srcRect, dstRect, bitmapPaint);
                    expandDirtyRect(x, y, halfWidth);
                    break;
                case PENCIL_DASH:
                    strokePaint.setStrokeWidth(originalWidth);
                    // Samples nearer than minDistance to the previous dot are skipped, which gives
                    // the dashed look.
                    if ((float) Math.sqrt(Math.pow(lastX - x, 2) + Math.pow(lastY - y, 2)) >= minDistance) {
                        canvas.drawPoint(x, y, strokePaint);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                default:
                    strokePaint.setStrokeWidth(originalWidth);
                    canvas.drawPoint(x, y, strokePaint);
            }

            // Non-brush dots are recorded with no radius; onTouchEvent pads the whole area by
            // maxWidth to cover the stroke width.
            expandDirtyRect(x, y, 0);
        }
        strokePaint.setStrokeWidth(originalWidth);
    }

    /**
     * Appends a point and, once four are held, draws the curve between the middle two. The first
     * time three arrive, the oldest is duplicated at the front, so a first segment runs from the
     * first point to the second. After each draw the oldest point is dropped, so each later point
     * draws one more segment. Velocity is smoothed: with weight 0.6, a 20 px segment and
     * lastVelocity 0 give (12 + 0) / 2 = 6, so the width is maxWidth / 7, floored at minWidth.
     */
    private void addPoint(Point newPoint) {

        if (callBack != null) {
            callBack.onScrawlPoint();
        }

        setHasScrawl(true);

        points.add(newPoint);
        int pointsCount = points.size();

        if (pointsCount > 2) {

            if (pointsCount == 3) {
                points.add(0, points.get(0));
            }

            // c2 is the control point after points[1]; c3 is the one before points[2], taken
            // from the next triple.
            Point c2 = computeControlPoints(points.get(0), points.get(1), points.get(2)).end;
            Point c3 = computeControlPoints(points.get(1), points.get(2), points.get(3)).start;

            BezierCurve curve = new BezierCurve(points.get(1), c2, c3, points.get(2));

            Point startPoint = curve.start;
            float distance = curve.end.distanceTo(startPoint);

            if (Float.isNaN(distance)) {
                distance = 0.0f;
            }

            float cacheVelocity = (velocityFilterWeight * distance + (1 - velocityFilterWeight) * lastVelocity) / 2;
            float cacheWidth = Math.max(maxWidth / (cacheVelocity + 1), minWidth);

            float currentWidth = 0;
            // When the previous width is above minWidth and the square root of the difference of
            // the squares exceeds 3 dp, the root mean square of the two softens the jump; 17 and
            // 10 give a difference of about 13.7 and a width of about 13.9.
            if (lastWidth > minWidth) {

                double mnsqr = Math.sqrt(Math.abs(cacheWidth * cacheWidth - lastWidth * lastWidth));

                Log.d(TAG, "mnsqr " + mnsqr);

                if (mnsqr > AnotherWriter.oneDp * 3) {
                    currentWidth = (float) Math.sqrt((lastWidth * lastWidth + cacheWidth * cacheWidth) / 2);
                } else
                    currentWidth = Math.max(maxWidth / (cacheVelocity + 1), minWidth);
            } else
                currentWidth = Math.max(maxWidth / (cacheVelocity + 1), minWidth);

            // The segment eases from the previous segment's width to this one's, so consecutive
            // segments meet at the same width.
            drawBezier(curve, lastWidth, currentWidth);

            lastVelocity = cacheVelocity;
            lastWidth = currentWidth;

            try {
                if (points.size() > 0)
                    points.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new LooperThread when none exists, as after destroy(), or when the previous one has
     * ended.
     */
    private void ensureDrawThread() {
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new LooperThread();
            drawThread.start();
        }
    }

    private void loadBrush() {
        if (brushBitmap == null) {
            brushBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.brush_a6);
            srcRect.set(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
        }
    }

    /**
     * Allocates at the view's current size but at least 1×1, so a view not yet laid out still gets
     * a valid bitmap; the result tells the caller to pass a new bitmap to the renderer.
     */
    private boolean ensureScrawlBitmap() {
        boolean newBitmap = false;
        if (scrawl == null || scrawl.isRecycled()) {
            scrawl = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(scrawl);
            newBitmap = true;
        }
        return newBitmap;
    }

    private void setHasScrawl(boolean flag) {
        hasScrawl = flag;
    }

    /**
     * getHandler blocks until the thread has a handler. quitSafely, where supported, lets messages
     * already due run before the loop stops, while quit drops all pending ones. Clearing the field
     * lets ensureDrawThread start a fresh thread.
     */
    public final void destroy() {
        if (this.drawThread != null) {
            Log.e(LooperThread.TAG, "destory : " + LooperThread.class.getCanonicalName());
            Looper looper = this.drawThread.getHandler().getLooper();
            if (HardwareUtils.isSafeQuitSupported()) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
            this.drawThread = null;
        }
    }

    public final synchronized void reset() {
        setHasScrawl(false);
        points.clear();
        lastVelocity = 0;
        // Integer midpoint of the width bounds: a minimum of 10 px and a maximum of 25 give 17.
        lastWidth = (minWidth + maxWidth) / 2;
        path.reset();

        // An existing stroke bitmap is replaced by a blank one at the current size; a null one
        // stays null until the first touch.
        if (scrawl != null) {
            scrawl = null;
            ensureScrawlBitmap();
        }

        // SRC_OVER is the paint's default blending, so strokes draw over what is already on the
        // bitmap.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        strokePaint.setXfermode(mode);
    }

    /**
     * The renderer recycles a previous, different overlay when given this one. The queued draw is
     * a copy, so later changes to the shared renderer do not alter it.
     */
    public final void redraw() {
        ensureDrawThread();
        renderer.setOverlay(scrawl);
        drawThread.post(renderer.copy());
    }

    public int getCurPosition() {
        return pagedItems.position;
    }


    public float getMinWidth() {
        return minWidth;
    }

    public PagedItemList getPagedItems() {
        return pagedItems;
    }

    public Bitmap getScrawl() {
        return scrawl;
    }

    public Bitmap getTransparentSignatureBitmap() {
        return scrawl;
    }

    public List<WriteItem> getWords() {
        return pagedItems.getItems();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrawl != null && !scrawl.isRecycled()) {
            if (!HardwareUtils.isRecycleDisabled()) {
                // Held like PageRenderer's overlay, so a queued draw is not using it meanwhile.
                synchronized (scrawl) {
                    scrawl.recycle();
                }
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a real size change pushes the new width and height to the renderer, which rebuilds
        // its grid, and to the item list.
        if (changed) {
            int width = right - left;

            renderer.width = width;
            renderer.setHeight(bottom - top);

            // this size is affect layout of words
            pagedItems.lineWidth = width;
            pagedItems.pageHeight = bottom - top;
            pagedItems.refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled view does not consume touches.
        if (!isEnabled()) {
            return false;
        }

        // The first touch after creation or recycling allocates the bitmap, which must then become
        // the renderer's overlay.
        boolean newScrawl = ensureScrawlBitmap();

        if (newScrawl) {
            renderer.setOverlay(scrawl);
        }

        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Each stroke starts with an empty point window, so it does not join the previous
                // stroke.
                points.clear();
                path.moveTo(eventX, eventY);
                downX = eventX;
                downY = eventY;
                addPoint(new Point(eventX, eventY));
            // With no break before it, a down event also runs this case, so the start point is
            // added twice and the dirty area starts at it.
            case MotionEvent.ACTION_MOVE:
                initDirtyRect(eventX, eventY);
                addPoint(new Point(eventX, eventY));
                break;
            case MotionEvent.ACTION_UP:
                initDirtyRect(eventX, eventY);
                addPoint(new Point(eventX, eventY));
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            // Other actions, such as cancel, are not consumed and post no draw.
            default:
                return false;
        }
        // The copy carries this event's dirty area padded by maxWidth on every side, so only that
        // part of the surface is locked and redrawn, and the shared renderer is left untouched.
        PageRenderer renderer = this.renderer.copy();
        renderer.dirtyRect = new Rect((int) (dirtyArea.left - maxWidth),
                (int) (dirtyArea.top - maxWidth),
                (int) (dirtyArea.right + maxWidth),
                (int) (dirtyArea.bottom + maxWidth)
        );
        drawThread.post(renderer);
        return true;
    }

    public void setCallBack(HandwriteCallback callBack) {
        this.callBack = callBack;
    }

    public void setCurPosition(int position) {
        pagedItems.position = position;
    }

    /**
     * Width bounds are given in dp and stored in pixels.
     */
    public void setMaxWidth(float width) {
        maxWidth = dpToPx(width);
    }

    public void setMinWidth(float width) {
        minWidth = dpToPx(width);
    }

    /**
     * Draws the given bitmap into a blank stroke bitmap, scaled to fit the view, centred and
     * keeping its aspect ratio. A null bitmap leaves the bitmap blank but still marks the view as
     * drawn on.
     */
    public void setScrawlBitmap(Bitmap bitmap) {

        reset();
        ensureScrawlBitmap();
        setHasScrawl(true);

        Canvas canvas = new Canvas(scrawl);

        if (bitmap != null) {
            RectF src = new RectF();
            RectF dst = new RectF();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int width = getWidth();
            int height = getHeight();

            src.set(0, 0, bitmapWidth, bitmapHeight);
            dst.set(0, 0, width, height);

            Matrix matrix = new Matrix();
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

            canvas.drawBitmap(bitmap, matrix, null);
        }

    }

    public void setScrawlPenColor(int color) {
        loadBrush();
        // SRC_IN keeps each pixel's alpha and replaces its colour, so the brush image and dots
        // take the pen colour and keep their shape.
        ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        strokePaint.setColorFilter(colorFilter);
        bitmapPaint.setColorFilter(colorFilter);
    }

    public void setScrawlPenType(PenType penType) {
        // With no transfer mode, the paint falls back to source-over blending.
        strokePaint.setXfermode(null);

        this.penType = penType;
    }

    /**
     * Sets the dot size for non-brush pens: 4 dp at an xdpi of 320 gives 8 px, with dashed dots at
     * least 12 px apart.
     */
    public void setScrawlWidth(float w) {
        int width = dpToPx(w);
        strokePaint.setStrokeWidth(width);

        minDistance = width * 1.5f;
    }

    public void setVelocityFilterWeight(float velocityFilterWeight) {
        this.velocityFilterWeight = velocityFilterWeight;
    }

    public void setWords(List<WriteItem> words) {
        pagedItems.setItems(words);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Posts the shared renderer, whose dirty rectangle this view never sets, so the whole
        // surface is drawn.
        ensureDrawThread();
        drawThread.post(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Quitting the draw thread stops draws to a surface that is gone; ensureDrawThread starts
        // a new thread when needed.
        destroy();
    }

    private final class UpdateObserver implements Observer {
        @Override
        public final void update(Observable o, Object data) {
            // The list must notify with a PageStatus; any other data throws ClassCastException
            // here.
            PagedItemList.PageStatus status = (PagedItemList.PageStatus) data;
            // Unlike touch draws, this updates the shared renderer's range and cursor and redraws
            // the whole surface.
            renderer.setRange(status.drawStart, status.drawEnd, status.position);
            ensureDrawThread();
            if (drawThread != null && drawThread.isAlive()) {
                drawThread.post(renderer);
            }

            if (callBack != null) {
                callBack.onPageStatus(status.totalSize, status.pageCount, status.page);
            }
            Log.d(TAG, String.format("drawStart %d drawEnd %d curPosition %d totalPage %d curPage %d scrawIsEmpty %b ",
                    status.drawStart, status.drawEnd, status.position, status.pageCount, status.page, scrawl == null)
            );
        }
    }
}
