/*
 * Captures handwriting on a FrameLayout. Each touch point goes two ways: into an android.gesture
 * Gesture for recognition, and into a speed-sensitive brush renderer that stamps a bitmap along
 * cubic Bézier segments into an offscreen cache. dispatchTouchEvent drives the flow: a down starts
 * or reuses a Gesture, every down, move and up point passes through addRecentPoint to draw ink,
 * and up or cancel hand the collected GesturePoints to finishStroke. finishGesture then schedules
 * FadeRunnable, which drops the gesture after a delay unless a new down arrives first. draw
 * overlays the cache on the children only while a gesture exists.
 */
package org.peltevia.handwrite.view2;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.R;
import org.peltevia.utils.BezierCurve;
import org.peltevia.utils.Point;
import org.peltevia.utils.Segment;

public class GestureView extends FrameLayout {
    private final static String TAG = GestureView.class.getSimpleName();

    /**
     * Speed and width carried from one curve segment to the next. Being static, they and the
     * min/max widths are shared by every GestureView, and each constructor overwrites the widths.
     */
    private static float smoothedSpeed;
    private static float lastWidth;
    private static int minWidth;
    private static int maxWidth;
    boolean touching;
    Gesture gesture;
    private long fadeStartTime;
    private boolean gestureSet;
    /**
     * FadeRunnable keeps polling until this many ms have passed since fadeStartTime.
     */
    private long touchHoldTime = 150L;
    /**
     * Delay in ms before FadeRunnable first runs after a stroke ends.
     */
    private long fadeOffset = 420L;
    private boolean fadeEnabled = true;
    /**
     * With value 1, a non-forced, non-animated finishGesture posts the runnable in immediate mode.
     */
    private int fadeMode = 1;
    private int orientation = 1;
    private boolean showOverlay = true;
    boolean pendingStroke = false;
    boolean lastPendingStroke = false;
    private boolean allowDraw = true;
    /**
     * GesturePoints of the stroke in progress, emptied after each finishStroke.
     */
    final ArrayList<GesturePoint> points = new ArrayList<>(100);
    final ArrayList<GestureListener> listeners = new ArrayList<>();
    private final ArrayList<Object> endCallbacks = new ArrayList<>();
    final ArrayList<Object> stopCallbacks = new ArrayList<>();
    private boolean fadePending = false;
    private final GestureView.FadeRunnable fadeRunnable = new GestureView.FadeRunnable();
    /**
     * Reused by every computeControlPoints call, so its points must be read before the next call.
     */
    private Segment controlPair;
    private BezierCurve curve;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private Rect brushBounds;
    private Bitmap brush;
    /**
     * Sliding window of up to four pooled points from which each Bézier segment is built.
     */
    private List<Point> recentPoints;
    private List<Point> pointPool = new ArrayList<>();
    private float lastX;
    private float lastY;
    /**
     * Share of the new distance in the speed blend; the rest comes from smoothedSpeed.
     */
    private float speedWeight;
    private float downX;
    private float downY;
    /**
     * Screen area touched by the current ink, used to limit invalidation.
     */
    private RectF dirtyRect;
    private boolean fading;

    public GestureView(Context context) {
        super(context);
        this.controlPair = new Segment();
        this.curve = new BezierCurve();
        this.cacheBitmap = null;
        this.cacheCanvas = null;
        this.brushBounds = new Rect();
        this.brushRect = new RectF();
        this.setWillNotDraw(false);
        this.brush = BitmapFactory.decodeResource(this.getResources(), R.mipmap.brush_a6);
        this.brushBounds.set(0, 0, this.brush.getWidth(), this.brush.getHeight());
        // On a density of 2, for example, this gives 12 px minimum and 20 px maximum brush width.
        minWidth = this.dpToPx(6.0F);
        maxWidth = this.dpToPx(10.0F);
        this.speedWeight = 0.6F;
        this.dirtyRect = new RectF();
        this.resetState();
    }

    private int dpToPx(float dp) {
        return Math.round(dp * this.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the two control points around p2 for a smooth curve through p1, p2 and p3. The
     * segment between the midpoints of p1p2 and p2p3 is cut in the ratio of the two side lengths
     * and shifted so the cut lands on p2. Example: p1 (0,0), p2 (10,0), p3 (10,10) give midpoints
     * (5,0) and (10,5), k 0.5, cut (7.5,2.5), shift (2.5,-2.5), so the controls are (7.5,-2.5) and
     * (12.5,2.5).
     */
    private Segment computeControlPoints(Point p1, Point p2, Point p3) {
        float dx1 = p1.x - p2.x;
        float dy1 = p1.y - p2.y;
        float dx2 = p2.x - p3.x;
        float dy2 = p2.y - p3.y;
        float m1_x = (p1.x + p2.x) / 2.0F;
        float m1_y = (p1.y + p2.y) / 2.0F;
        float m2_x = (p2.x + p3.x) / 2.0F;
        float m2_y = (p2.y + p3.y) / 2.0F;
        float l1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float dxm = m1_x - m2_x;
        float dym = m1_y - m2_y;
        float k = l2 / (l1 + l2);
        // k is 0/0 only when all three points coincide; zero then puts both controls on the shared
        // point.
        if(Float.isNaN(k)) {
            k = 0.0F;
        }

        float cm_x = m2_x + dxm * k;
        float cm_y = m2_y + dym * k;
        float tx = p2.x - cm_x;
        float ty = p2.y - cm_y;
        Segment result = this.controlPair;
        Point firstControl = this.obtainPoint(m1_x + tx, m1_y + ty);
        Point secondControl = this.obtainPoint(m2_x + tx, m2_y + ty);
        result.start = firstControl;
        result.end = secondControl;
        return result;
    }

    /**
     * Takes the most recently recycled point, or allocates one when the pool is empty, and stamps
     * it with coordinates and wall-clock time.
     */
    private Point obtainPoint(float x, float y) {
        Point out;
        if(this.pointPool.size() == 0) {
            out = new Point();
        } else {
            out = this.pointPool.remove(this.pointPool.size() - 1);
        }

        out.x = x;
        out.y = y;
        out.time = System.currentTimeMillis();
        return out;
    }

    /**
     * Cancels any scheduled fade and drops the gesture without requesting a redraw.
     */
    private void reset() {
        this.fadePending = false;
        this.fading = false;
        this.removeCallbacks(this.fadeRunnable);
        this.gesture = null;
    }

    private void addMovePoint(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);
        // Moves under 3 px on both axes are ignored, and lastX/lastY advance only on accepted
        // points, so slow drags still add a point once they total 3 px.
        if(dx >= 3.0F || dy >= 3.0F) {
            this.lastX = x;
            this.lastY = y;
            this.points.add(new GesturePoint(x, y, event.getEventTime()));
            ArrayList<GestureListener> listeners = this.listeners;
            int i = 0;

            for(int count = listeners.size(); i < count; ++i) {
                listeners.get(i).onMove(event);
            }

        }
    }

    /**
     * The stroke is added to the gesture even on cancel, as long as a gesture exists. Listeners
     * hear onStrokeFinished only on a real up, which then schedules the fade through
     * finishGesture.
     */
    private void finishStroke(MotionEvent event, boolean cancel) {
        this.touching = false;
        if(this.gesture != null) {
            this.gesture.addStroke(new GestureStroke(this.points));
            if(!cancel) {
                ArrayList<GestureListener> listeners = this.listeners;
                int i = 0;

                for(int count = listeners.size(); i < count; ++i) {
                    listeners.get(i).onStrokeFinished(this, event);
                }

                this.finishGesture(this.fadeEnabled, this.pendingStroke, false);
            } else {
                this.cancelStroke();
            }
        } else {
            this.cancelStroke();
        }

        this.points.clear();
        // Remembers this stroke's flag so the next dispatchTouchEvent can decide whether to cancel
        // the event for the children.
        this.lastPendingStroke = this.pendingStroke;
        this.pendingStroke = false;
        ArrayList callbacks = this.stopCallbacks;
        int i1 = 0;

        for(int count1 = callbacks.size(); i1 < count1; ++i1) {
            callbacks.get(i1);
        }

    }

    /**
     * Stamps the brush about once per pixel of the curve's floored approximate length. t runs from
     * 0 to (len-1)/len, so the end point is left for the next segment, and a curve shorter than 1
     * px draws nothing. Width is eased by t cubed: with widths 12 to 20 at t 0.5, b3 is 0.125,
     * giving width 13 and radius 6.5.
     */
    private void drawCurve(BezierCurve fromCurve, float fromWidth, float toWidth) {
        this.ensureCache();
        float widthDelta = toWidth - fromWidth;
        float len = (float)Math.floor(fromCurve.approximateLength());

        for(int i = 0; i < len; ++i) {
            float t = i / len;
            float t2 = t * t;
            float t3 = t2 * t;
            float b0 = (1.0F - t) * (1.0F - t) * (1.0F - t);
            float b1 = 3.0F * (1.0F - t) * (1.0F - t) * t;
            float b2 = 3.0F * (1.0F - t) * t * t;
            float b3 = t * t * t;
            float bx = b0 * fromCurve.start.x + b1 * fromCurve.control1.x + b2 * fromCurve.control2.x + b3 * fromCurve.end.x;
            float by = b0 * fromCurve.start.y + b1 * fromCurve.control1.y + b2 * fromCurve.control2.y + b3 * fromCurve.end.y;
            float radius = (fromWidth + b3*widthDelta)/2.0f;
            this.brushRect.set(bx - radius, by - radius, bx + radius, by + radius);
            this.cacheCanvas.drawBitmap(this.brush, this.brushBounds, this.brushRect, null);
            // Widens dirtyRect to include the stamp whenever its centre falls outside the
            // rectangle.
            if(bx < dirtyRect.left) {
                dirtyRect.left = bx - radius;
            }else if( bx > dirtyRect.right){
                dirtyRect.right = bx + radius;
            }

            if(by < dirtyRect.top){
                dirtyRect.top = by - radius;
            } else if(by > dirtyRect.bottom){
                dirtyRect.bottom = by + radius;
            }
        }

    }


    /**
     * The point goes back to the pool and may be reissued by obtainPoint, so callers must stop
     * using it.
     */
    private void recyclePoint(Point out) {
        this.pointPool.add(out);
    }

    /**
     * Notifies listeners, then forces finishGesture to drop the gesture and redraw at once.
     */
    void cancelStroke() {
        ArrayList<GestureListener> listeners = this.listeners;
        int i = 0;

        for(int count = listeners.size(); i < count; ++i) {
            listeners.get(i).onCancel();
        }

        this.finishGesture(false, false, true);
    }

    /**
     * Resets dirtyRect to the box spanned by the down point and the current point; drawCurve then
     * grows it for brush stamps.
     */
    private void expandDirty(float cx, float cy) {
        dirtyRect.left = Math.min(downX, cx);
        dirtyRect.right = Math.max(downX, cx);
        dirtyRect.top = Math.min(downY, cy);
        dirtyRect.bottom = Math.max(downY, cy);
    }

    private RectF brushRect;
    /**
     * Adds a point and, once four are held, draws the segment between the middle two. A single
     * point is duplicated so the first segment can start at the down position. Each segment
     * therefore ends one point behind the newest, and the window drops back to three after
     * drawing.
     */
    private void addRecentPoint(Point point) {
        this.recentPoints.add(point);
        int recentPointsSize = this.recentPoints.size();
        float newWidthSq;
        float newWidth;
        float prevWidth;
        if(recentPointsSize > 3) {
            // From the window points 0 to 2, the end control lies on the side toward point 2 and
            // serves as the first control of the 1-to-2 curve; the unused start control is
            // recycled.
            Segment controls = this.computeControlPoints(this.recentPoints.get(0), this.recentPoints.get(1), this.recentPoints.get(2));
            Point control1 = controls.end;
            this.recyclePoint(controls.start);
            // controls.end was read above because this call reuses the same Segment.
            Segment nextControls = this.computeControlPoints(this.recentPoints.get(1), this.recentPoints.get(2), this.recentPoints.get(3));
            // From points 1 to 3, the start control sits on the 1-to-2 side and becomes the second
            // control.
            Point control2 = nextControls.start;
            this.recyclePoint(nextControls.end);
            BezierCurve fromCurve = this.curve;
            Point p0 = this.recentPoints.get(1);
            Point p3 = this.recentPoints.get(2);
            fromCurve.start = p0;
            fromCurve.control1 = control1;
            fromCurve.control2 = control2;
            fromCurve.end = p3;
            float v;
            if(Float.isNaN(v = p3.distanceTo(p0))) {
                v = 0.0F;
            }

            // Speed is the pixel distance between the curve's ends, not divided by time. Example:
            // distance 10 and smoothedSpeed 0.6 give v 6, vp 0.24 and nextSpeed 3.12; with widths
            // 12 and 20, 20/4.12 is below 12, so the width clamps to 12.
            v *= this.speedWeight;
            float vp = (1.0F - this.speedWeight) * smoothedSpeed;

            float nextSpeed = (v + vp)/2;
            prevWidth = lastWidth;
            // When the previous width is above the minimum, a change whose sqrt(|new²-prev²|)
            // exceeds 3 × AnotherWriter.oneDp is softened to the root mean square. Example: prev
            // 20, new 12 gives 16; with a 6 px threshold the width becomes sqrt(272), about 16.5.
            if(prevWidth > minWidth) {
                newWidth = Math.max(maxWidth / (nextSpeed + 1.0F), minWidth);
                newWidthSq = newWidth*newWidth;
                float prevWidthSq = prevWidth*prevWidth;
                double widthJump = Math.sqrt(Math.abs(newWidthSq - prevWidthSq));
                Log.d(TAG, "mnsqr " + widthJump);
                if(widthJump > 3 * AnotherWriter.oneDp){
                    newWidth = (float) Math.sqrt((newWidthSq + prevWidthSq)/2);
                } else {
                    newWidth = Math.max(maxWidth / (nextSpeed + 1.0F), minWidth);
                }
            } else {
                newWidth = Math.max(maxWidth / (nextSpeed + 1.0F), minWidth);
            }

            this.drawCurve(fromCurve, lastWidth , newWidth);
            smoothedSpeed = nextSpeed;
            lastWidth = newWidth;
            // The oldest point and both controls return to the pool; points 1 and 2 stay in the
            // window for the next segment.
            this.recyclePoint(this.recentPoints.remove(0));
            this.recyclePoint(control1);
            this.recyclePoint(control2);
        } else if(recentPointsSize == 1) {
            Point p0 = this.recentPoints.get(0);
            this.recentPoints.add(this.obtainPoint(p0.x, p0.y));
        }

    }

    /**
     * Built lazily from the view's current size, because Bitmap.createBitmap rejects a zero width
     * or height before layout. dispatchTouchEvent calls this before a down erases the bitmap.
     */
    private void ensureCache() {
        if(this.cacheBitmap == null) {
            this.cacheBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            this.cacheCanvas = new Canvas(this.cacheBitmap);
        }

    }

    /**
     * Initial width uses integer division: with 12 and 20 px, 32/3 is 10, so the minimum of 12
     * wins. An existing cache is replaced by a blank one of the current size.
     */
    private void resetState() {
        this.recentPoints = new ArrayList<Point>();
        smoothedSpeed = 0.6F;
        lastWidth = Math.max((minWidth + maxWidth) / 3, minWidth);
        if(cacheBitmap!=null){
            cacheBitmap = null;
            ensureCache();
        }
        this.invalidate();
    }

    /**
     * With clear and a gesture, fadeStartTime is set fadeOffset ahead and the runnable then polls
     * until touchHoldTime has passed, so with the defaults the gesture clears about 420 + 150 ms
     * after the stroke. Otherwise, force drops the gesture now, animated clears it after
     * fadeOffset, and fadeMode 1 only marks it for replacement.
     */
    final void finishGesture(boolean clear, boolean animated, boolean force) {
        this.removeCallbacks(this.fadeRunnable);
        this.gestureSet = false;
        this.fadeRunnable.animate = animated;
        // Reset here so that only the fadeMode branch below turns on immediate mode.
        this.fadeRunnable.immediate = false;
        /**只有在抬起笔后说明你事件结束，然后清除*/
        if(clear && this.gesture != null) {
            this.fadePending = true;
            this.fading = false;
            this.fadeStartTime = AnimationUtils.currentAnimationTimeMillis() + this.fadeOffset;
            this.postDelayed(this.fadeRunnable, this.fadeOffset);
        } else {
            this.fadePending = false;
            this.fading = false;
            if(!force) {
                if(animated) {
                    this.postDelayed(this.fadeRunnable, this.fadeOffset);
                    return;
                }

                if(this.fadeMode == 1) {
                    this.fadeRunnable.immediate = true;
                    this.postDelayed(this.fadeRunnable, this.fadeOffset);
                    return;
                }
            }

            this.gesture = null;
            this.invalidate();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(this.isEnabled()) {
            float x;
            float y;
            boolean cancel;

            // Decided from the state left by earlier strokes, before this event is handled:
            // (pendingStroke, or existing strokes together with lastPendingStroke) and allowDraw.
            cancel = (this.pendingStroke || (this.gesture != null && this.gesture.getStrokesCount()>0)&& this.lastPendingStroke) && allowDraw;

            ensureCache();
            x = event.getX();
            y = event.getY();
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touching = true;
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                    /**定时执行标志位*/
                    this.pendingStroke = false;
                    // A gesture supplied by setGesture or marked by an immediate fade is
                    // discarded, so this ink starts a new Gesture.
                    if(this.gestureSet) {
                        this.gestureSet = false;
                        this.gesture = null;
                    }
                    // A down during polling drops the gesture. A down while the fade is only
                    // scheduled cancels the timer, so the new stroke joins the existing gesture.
                    if(this.fading) {
                        this.reset();
                    } else if(this.fadePending) {
                        this.fadePending = false;
                        this.fading = false;
                        this.removeCallbacks(this.fadeRunnable);
                    }

                    // A new gesture starts on clean ink, without the strokes of a faded or
                    // cancelled one.
                    if(this.gesture == null) {
                        this.gesture = new Gesture();
                        this.cacheBitmap.eraseColor(Color.TRANSPARENT);
                    }

                    this.points.add(new GesturePoint(x, y, event.getEventTime()));
                    ArrayList<GestureListener> listeners = this.listeners;
                    int i = 0;
                    for(int size = listeners.size(); i < size; ++i) {
                        GestureListener listener = listeners.get(i);
                        listener.onDown(event);
                    }
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    // Clears the window so the new stroke does not continue the previous stroke's
                    // curve.
                    this.recentPoints.clear();
                    this.downX = x;
                    this.downY = y;
                    this.addRecentPoint(this.obtainPoint(x, y));
                    // the down point is handled as a move as well
                case MotionEvent.ACTION_MOVE:
                    expandDirty(x, y);
                    this.addRecentPoint(this.obtainPoint(x, y));
                    if(this.touching) {
                        this.addMovePoint(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    expandDirty(x, y);
                    this.addRecentPoint(this.obtainPoint(x, y));
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    if(this.touching) {
                        this.finishStroke(event, false);
                    }
                    break ;
                // Cancel adds no ink point and falls through to the redraw below.
                case MotionEvent.ACTION_CANCEL:
                    if(this.touching) {
                        this.finishStroke(event, true);
                    }
                default:
                    break;
            }
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    /**用最大刷子的宽度做了偏移量*/
                    invalidate((int)(dirtyRect.left - maxWidth), (int)(dirtyRect.top - maxWidth), (int)(dirtyRect.right + maxWidth), (int)(dirtyRect.bottom + maxWidth));
                    break ;
            }
            // The same MotionEvent is rewritten, so children see a cancel while this view has
            // already drawn the point. The view reports the event handled whatever the children
            // return.
            if(cancel) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            super.dispatchTouchEvent(event);
            handled = true;
        } else {
            handled = super.dispatchTouchEvent(event);
        }

        return handled;
    }

    /**
     * The cache is drawn over the children at the origin only while a gesture exists. Clearing the
     * gesture hides the ink, and the bitmap is erased on the next down that starts a fresh
     * Gesture.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(this.gesture != null && this.showOverlay) {
            if(cacheBitmap != null) {
                canvas.drawBitmap(cacheBitmap, 0,0 , null);
            }
        }
    }

    public Gesture getGesture() {
        return this.gesture;
    }

    public int getOrientation() {
        return this.orientation;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any pending fade runnable so it cannot run after detachment.
        super.onDetachedFromWindow();
        this.reset();
    }

    public void setFadeOffset(long fadeOffset) {
        this.fadeOffset = fadeOffset;
    }

    /**
     * Ends any current gesture by force, blanks the ink cache, and stores the given gesture marked
     * as set, so the next touch down replaces it.
     */
    public void setGesture(Gesture gesture) {
        if(this.gesture != null) {
            this.finishGesture(false, false, true);
        }

        this.resetState();
        this.gesture = gesture;
        this.gestureSet = true;
        invalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Called in this order: onDown once per down, onMove for each point that passes the 3 px
     * filter, onStrokeFinished on up, and onCancel from cancelStroke.
     */
    public interface GestureListener {

        void onCancel();

        void onDown(MotionEvent event);

        void onStrokeFinished(GestureView view, MotionEvent event);

        void onMove(MotionEvent event);

    }

    /**
     * Runs in one of two modes. If a fade is pending, it polls every 16 ms, marking fading, until
     * touchHoldTime has passed and then drops the gesture. Otherwise it either only marks the
     * gesture for replacement (immediate) or drops it at once.
     */
    private final class FadeRunnable implements Runnable {
        boolean animate;
        boolean immediate;

        @Override
        public final void run() {
            if(GestureView.this.fadePending) {
                long interval = AnimationUtils.currentAnimationTimeMillis() - GestureView.this.fadeStartTime;
                if(interval > GestureView.this.touchHoldTime) {
                    if(this.animate) {
                        ArrayList callbacks = GestureView.this.endCallbacks;
                        int i = 0;
                        for(int count = callbacks.size(); i < count; ++i) {
                            callbacks.get(i);
                        }

                    }
                    GestureView.this.lastPendingStroke = false;
                    GestureView.this.fadePending = false;
                    GestureView.this.fading = false;
                    GestureView.this.gesture = null;
                } else {
                    GestureView.this.fading = true;
                    GestureView.this.postDelayed(this, 16L);
                }
            } else {
                // The gesture stays visible; it is discarded by the next touch down.
                if(this.immediate){
                    GestureView.this.gestureSet = true;
                } else {
                    ArrayList callbacks = GestureView.this.endCallbacks;
                    int i = 0;
                    for(int count = callbacks.size(); i < count; ++i) {
                        callbacks.get(i);
                    }
                    GestureView.this.fading = false;
                    GestureView.this.gesture = null;
                    GestureView.this.lastPendingStroke = false;
                }
            }
            GestureView.this.invalidate();
        }
    }
}
