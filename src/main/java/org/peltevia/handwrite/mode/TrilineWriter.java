/*
 * Splits the view into three horizontal bands, set in onLayout, and groups strokes into masks that
 * each cover one band vertically. At each stroke start, onGestureStarted decides whether the
 * stroke extends the current mask myDynamicRectF or starts a new one; a band change or a start
 * more than myDynaSize beyond the mask's horizontal extent starts a new one and saves the old mask
 * to rectFGesture. Points grow the mask only while a stroke stays in one band. The gesture is sent
 * with all saved masks when writeFinishRunner fires after a stroke ends, or at once when a stroke
 * returns to an already-used band after a band change. draw paints the current mask, widened by
 * myDynaSize, beneath the strokes.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * <br>================================================
 * <br> 三行手写板,动态蒙版
 * <br>================================================
 */
public class TrilineWriter extends ADynamicPatchWriter {

    public static final String TAG = TrilineWriter.class.getSimpleName();

    /**
     * Band indices returned by getWritingArea and used as keys in writedArea and gestureRegion.
     */
    private static final int REGION_A = 0;//第一行
    private static final int REGION_B = 1;//第二行
    private static final int REGION_C = 2;//第三行

    private static final long WRITE_FINISH_TIME = DEFAULT_WRITE_FINISH_TIME;//写字完成时间，

    //跨格
    protected boolean newStartWriting = true, writeFinished, crossRegion = false;//跨格写书写标志
    /**
     * Bands where strokes of the current group started, with repeats; cleared when the group
     * finishes.
     */
    private List<Integer> writedArea;//记录写字所用的格
    /**
     * startRegion is the band of the current stroke's start and lastStartRegion that of the
     * previous start; endRegion records where the latest stroke ended.
     */
    protected int startRegion, lastStartRegion, endRegion;//预留的格区
    /**
     * Keys are the bands touched by the current stroke; two or more keys set crossRegion.
     */
    protected ArrayMap<Integer, Integer> gestureRegion;//用来表示笔画多否跨格

    //数据
    protected Handler handler = new Handler();
    protected Runnable writeFinishRunner = new WriteFinishRunnalbe();
    /**
     * Start point of the latest stroke; finishMethod begins the next gesture path there.
     */
    private float gesCurX, gesCurY;//当前点

    //界面参数
    private Region regionA;
    private Region regionB;
    private Region regionC;

    /**
     * Masks already closed in the current group, in writing order.
     */
    List<RectF> rectFGesture;

    private Paint curPaint = new Paint();
    private RectF curRectF = new RectF();

    /**
     * Horizontal slack used both to decide continuation and to widen the drawn mask; set in
     * onLayout.
     */
    public float myDynaSize;//每笔的动态蒙版

    /**
     * 动态蒙版的左上右下
     */
    RectF myDynamicRectF;
    /**
     * Extremes of the points counted into the current mask.
     */
    private float myMinX, myMinY, myMaxX, myMaxY;

    /**
     * 汉字中 单笔顶格时,动态蒙版能达到的最大顶格
     */
    private static float MAX_DYNASIZE = 20f;

    public TrilineWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit(context);
    }

    public TrilineWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myInit(context);
    }

    public TrilineWriter(Context context, Class<? extends AGestureParseTask> parser) {
        super(context, parser);
        myInit(context);
    }

    private void myInit(Context context) {
        rectFGesture = new ArrayList<>();
        myDynamicRectF = new RectF();
        gestureRegion = new ArrayMap<>();
        crossRegion = false;
        regionA = new Region();
        regionB = new Region();
        regionC = new Region();
        writedArea = new ArrayList<>(3);
        curPaint.setColor(Color.parseColor("#33330033"));
        curPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public RectF getDynamicMask() {
        return myDynamicRectF;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn before super.draw so the strokes appear above the translucent mask.
        curRectF.set(myDynamicRectF.left - myDynaSize, myDynamicRectF.top, myDynamicRectF.right + myDynaSize, myDynamicRectF.bottom);
        canvas.drawRect(curRectF, curPaint);
        super.draw(canvas);
    }

    @Override
    protected void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        gesCurX = event.getX();
        gesCurY = event.getY();
        // Cancelling the pending finish lets a stroke started within the delay join the group.
        handler.removeCallbacks(writeFinishRunner);
        int curArea = getWritingArea(event);
        startRegion = curArea;
        // Returning to a used band after a band change finishes the group: strokes in A, then B,
        // then A send the A and B strokes when the third starts.
        if (writedArea.contains(curArea) && lastStartRegion != startRegion) {
            writedArea.clear();
            finishMethod();
        }
        writedArea.add(curArea);
        // After a finish, finishMethod has already saved the old mask, so this stroke seeds a
        // fresh one directly.
        if (writeFinished) {
            myDynamicRectF.setEmpty();
            myMinX = myMaxX = event.getX();
            myMinY = myMaxY = event.getY();
            writeFinished = false;
            newStartWriting = false;
            lastStartRegion = startRegion;
        } else if (lastStartRegion != startRegion) {
            newStartWriting = true;
        } else if ((event.getX() > myMaxX && Math.abs(event.getX() - myMaxX) > myDynaSize)
                || (event.getX() < myMinX && Math.abs(event.getX() - myMinX) > myDynaSize)) {
            // Starts more than myDynaSize to the left or right of the mask open a new mask in the
            // same band.
            newStartWriting = true;
        } else {
            newStartWriting = false;
        }

        if (newStartWriting) {
            if (!myDynamicRectF.isEmpty()) {
                // A copy is stored because myDynamicRectF is reused for the next mask.
                rectFGesture.add(new RectF(myDynamicRectF));
            }
            myDynamicRectF.setEmpty();
            myMinX = myMaxX = event.getX();
            myMinY = myMaxY = event.getY();
        }

        // crossRegion still holds the previous stroke's result here, so after a band-crossing
        // stroke the next start point does not extend the mask.
        if (!crossRegion) {
            updateRegionSize(event);
        }
        crossRegion = false;
        gestureRegion.clear();
        lastStartRegion = startRegion;

    }

    @Override
    protected void onGesture(GestureOverlayView overlay, MotionEvent event) {

        int location = getWritingArea(event);
        gestureRegion.put(location, location);
        // Once a stroke touches a second band, crossRegion stays true until the next stroke
        // starts, so its later points leave the mask unchanged.
        if (gestureRegion.size() > 1) {
            crossRegion = true;
        }

        if (!crossRegion) {
            updateRegionSize(event);
        }
    }

    @Override
    protected void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

    }

    @Override
    protected void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        endRegion = getWritingArea(event);
        if (!crossRegion) {
            updateRegionSize(event);
        }
        // Starts the countdown that finishes the group if no stroke starts before it fires.
        handler.postDelayed(writeFinishRunner, WRITE_FINISH_TIME);
    }

    /**
     * Widens the tracked extremes by the point, then spans the mask over the full height of the
     * point's band with 8 px of slack left and right; with view height 900 a point in the middle
     * band gives top 300 and bottom 600.
     */
    private void updateRegionSize(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        myMinX = Math.min(x, myMinX);
        myMinY = Math.min(y, myMinY);
        myMaxX = Math.max(x, myMaxX);
        myMaxY = Math.max(y, myMaxY);
        int where = getWritingArea(event);
        switch (where) {
            case REGION_A:
                myDynamicRectF.set(myMinX - 8f, 0, myMaxX + 8f, getHeight() * (1 / 3f));//正好一行冗余给足
                break;
            case REGION_B:
                myDynamicRectF.set(myMinX - 8f, getHeight() * (1 / 3f), myMaxX + 8f, getHeight() * (2 / 3f));
                break;
            case REGION_C:
                myDynamicRectF.set(myMinX - 8f, getHeight() * (2 / 3f), myMaxX + 8f, getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * @return 返回 笔画所处 第几行,1/3或2/3
     */
    protected int getWritingArea(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // RectF.contains excludes right and bottom edges, so a boundary point belongs to the lower
        // band, and a point in no band, such as y equal to the height, falls back to REGION_A.
        int position = REGION_A;
        if (new RectF(regionA.getBounds()).contains(x, y)) {
            position = REGION_A;
        } else if (new RectF(regionB.getBounds()).contains(x, y)) {
            position = REGION_B;
        } else if (new RectF(regionC.getBounds()).contains(x, y)) {
            position = REGION_C;
        }

        return position;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float oneThird = 1 / 3f * getHeight();
        float twoThrid = 2 / 3f * getHeight();
        // Two horizontal lines at one and two thirds of the height, four floats each.
        lineCoords = new float[]{0, oneThird, getWidth(), oneThird, 0,
                twoThrid, getWidth(), twoThrid};

        // Band bounds are truncated to int; each band's bottom equals the next band's top, so no
        // row of pixels is left out between them.
        regionA.set(0, 0, getWidth(), (int) (getHeight() * (1 / 3f)));
        regionB.set(0, (int) (getHeight() * (1 / 3f)), getWidth(),
                (int) (getHeight() * (2 / 3f)));
        regionC.set(0, (int) (getHeight() * (2 / 3f)),
                getWidth(), getHeight());

        // Capped at 20 px: width 1080 gives 270, so 20 is used.
        myDynaSize = Math.min(getWidth() / 4f, MAX_DYNASIZE);
    }

    private class WriteFinishRunnalbe implements Runnable {

        @Override
        public void run() {
            finishMethod();
        }

    }

    private void finishMethod() {
        // Saves the open mask so the sent list includes it.
        if (!myDynamicRectF.isEmpty()) {
            rectFGesture.add(new RectF(myDynamicRectF));
        }
        // The sent gesture is a clone and the mask list a new list, since both are reset below.
        Gesture ges = ((Gesture) getGesture().clone());
        MyGesture myGes = new MyGesture();
        myGes.setMask(new ArrayList<>(rectFGesture));
        myGes.setGes(ges);
        sendGesture(myGes);

        newStartWriting = true;
        // writeFinished makes the next stroke start seed a new mask without saving the old one
        // again.
        writeFinished = true;
        rectFGesture.clear();
        writedArea.clear();
        setGesture(new Gesture());
        // When called at a stroke start, the new path begins at that stroke's start point.
        getGesturePath().moveTo(gesCurX, gesCurY);
    }

}
