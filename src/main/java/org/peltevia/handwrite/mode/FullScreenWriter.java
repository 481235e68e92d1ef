/*
 * Groups strokes written anywhere on the view into characters by tracking the bounding box of the
 * current group in minX, maxX, minY and maxY. Each stroke start, move and end widens that box and
 * calls changeRectFDynamic, which derives charMask and extendRectF from it. A stroke that starts
 * more than dynaSize to the left or right of the box finishes the previous group at once.
 * Otherwise the group ends when writeFinishRunner fires WRITE_FINISH_TIME after a stroke ends, and
 * a new stroke starting first cancels it. Finishing sends the gesture with charMask as its only
 * mask, zeroes the box and starts a new Gesture.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * <br>================================================
 * <br> 全屏输入
 * <br>================================================
 */
public class FullScreenWriter extends ADynamicPatchWriter {

    /**
     * Start point of the latest stroke; finishMethod begins the next gesture path here.
     */
    private float gesCurX, gesCurY;

    private RectF charMask;

    /**
     * A value of 0 means unset: a 0 maxX starts a new group, and a 0 minimum takes the next
     * coordinate outright, so a point at exactly x = 0 or y = 0 is not kept as the minimum.
     */
    private float maxY, maxX;
    private float minY, minX;

    /**
     * Holds the padding added on each side of the box, not coordinates.
     */
    private RectF extendRectF;
    private float dynaSize;
    /**
     * lineHeight scales every size threshold in changeRectFDynamic.
     */
    private int lineHeight;

    /**
     * Created with the constructing thread's Looper, so writeFinishRunner runs on the view's
     * thread.
     */
    protected Handler handler = new Handler();
    protected Runnable writeFinishRunner = new WriteFinishRunnalbe();
    private static final long WRITE_FINISH_TIME = DEFAULT_WRITE_FINISH_TIME;

    public FullScreenWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit(context);
    }

    public FullScreenWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myInit(context);
    }

    public FullScreenWriter(Context context, Class<? extends AGestureParseTask> parser) {
        super(context, parser);
        myInit(context);
    }

    private void myInit(Context context) {
        charMask = new RectF();
        extendRectF = new RectF();
        // All bounds start at 0 so the first stroke opens a new group.
        maxY = maxX = minY = minX = 0f;
        gesCurY = gesCurX = 0f;
    }

    @Override
    public RectF getDynamicMask() {
        // 全屏输入无蒙版
        return null;
    }

    @Override
    protected void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {

        // Cancelling the pending finish lets a stroke started within the delay join the current
        // group.
        handler.removeCallbacks(writeFinishRunner);
        gesCurX = event.getX();
        gesCurY = event.getY();
        if (maxX == 0f) {
            minX = maxX = gesCurX;
            minY = maxY = gesCurY;
        } else {
            float screenWidth = getWidth();
            // Allowed start range is the box widened by dynaSize, clamped to the view: width 1080
            // gives dynaSize 180, so a box from 300 to 500 accepts starts from 120 to 680 and a
            // start at 700 finishes the group.
            float maxLine = (maxX + dynaSize > screenWidth ? screenWidth : maxX + dynaSize);
            float minLine = (minX - dynaSize > 0f ? minX - dynaSize : 0f);

            if (gesCurX > maxLine || gesCurX < minLine) {
                // finishMethod zeroes the box, so it must run before the box is reseeded with this
                // start point.
                finishMethod();
                minX = maxX = gesCurX;
                minY = maxY = gesCurY;
            } else {
                maxX = Math.max(gesCurX, maxX);
                maxY = Math.max(gesCurY, maxY);
                minX = minX == 0f ? gesCurX : Math.min(gesCurX, minX);
                minY = minY == 0f ? gesCurY : Math.min(gesCurY, minY);
            }
        }
        changeRectFDynamic();

    }

    @Override
    protected void onGesture(GestureOverlayView overlay, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        maxX = Math.max(x, maxX);
        maxY = Math.max(y, maxY);
        // Same zero-as-unset rule as at stroke start: the first nonzero minimum replaces a 0.
        x = minX == 0f ? x : Math.min(x, minX);
        minX = x;
        y = minY == 0f ? y : Math.min(y, minY);
        minY = y;

        changeRectFDynamic();
    }

    /**
     * No finish is scheduled for a cancelled stroke, so the group stays open until a later stroke
     * ends or starts too far away.
     */
    @Override
    protected void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

    }

    @Override
    protected void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        maxX = Math.max(x, maxX);
        maxY = Math.max(y, maxY);
        x = minX == 0f ? x : Math.min(x, minX);
        minX = x;
        y = minY == 0f ? y : Math.min(y, minY);
        minY = y;

        changeRectFDynamic();
        // Starts the countdown that finishes the group if no stroke starts before it fires.
        handler.postDelayed(writeFinishRunner, WRITE_FINISH_TIME);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division of the right edge before conversion: right 1080 gives 180.
        dynaSize = right / 6;
    }

    /**
     * 核心  计算字符周围的蒙版（不足时前后补齐）
     */
    private void changeRectFDynamic() {

        //计算矩形的尺寸
        float realWidth = maxX - minX;
        // Fills charMask, the mask around the strokes in view coordinates, and extendRectF, the
        // padding added on each side.
        float realHeight = maxY - minY;
        //计算字母或数字以1/3或2/3行显示时，比所在行高不足时的蒙版
        float signWidth = lineHeight * 2;//符号及数字的上下限
        float signHeight = lineHeight * 2;

        float minWidth = lineHeight;//单字的上下限
        float minHeight = lineHeight * 3;

        // Starting padding of 18% of the box height above and 5% below; most branches replace
        // these with fractions of minHeight.
        float topH = realHeight * 0.18f;//顶部偏移
        float btmH = realHeight * 0.05f;//底部偏移

        float f = (minWidth - realWidth) / 2;//单字的横向

        //计算书写矩形.horizontal overflow,计算该矩形时不同于单个字符
        float blockW = ((topH + btmH + realHeight) * realWidth / realHeight - realWidth) / 2;

        // Branches are tested in order, so the first one, for boxes under 2 * lineHeight in both
        // directions, takes precedence; it pads the mask to the height of one third of the view,
        // placed by which third maxY lies in.
        if (maxX - minX < signWidth && maxY - minY < signHeight) {//单个字符或１/３高度
            float bandHeight = getHeight() / 3;
            float mw = (lineHeight * 2 - realWidth) / 2;
            topH = minHeight * 0.18f;
            btmH = minHeight * 0.05f;
            // Top third: with view height 900 (band 300), lineHeight 40 and box height 60, topH =
            // 21.6 and eY = 218.4, so the mask spans 60 + 21.6 + 218.4 = 300 px.
            if (maxY < getHeight() / 3) {
                float eY = bandHeight - realHeight - topH;
                charMask.set(minX - mw, minY - topH, maxX + mw, maxY + eY);
                extendRectF.set(mw, topH, mw, eY);
            } else if (maxY >= getHeight() / 3 && maxY < getHeight() / 3 * 2) {
                // Middle third: the height left after topH and btmH is split evenly above and
                // below.
                float eY = (bandHeight - realHeight - topH - btmH) / 2;
                charMask.set(minX - mw, minY - eY - topH, maxX + mw, maxY + eY + btmH);
                extendRectF.set(mw, topH + eY, mw, btmH + eY);
            } else {
                // Bottom third: the fill goes above the box and only btmH below.
                float eY = bandHeight - realHeight - btmH;
                charMask.set(minX - mw, minY - eY, maxX + mw, maxY + btmH);
                extendRectF.set(mw, eY, mw, btmH);
            }
        } else if (maxX - minX < minWidth && maxY - minY < minHeight) {//单个字符比１行还要低时
            // Narrow, short box: vertical padding brings the height to about minHeight; Math.abs
            // keeps it non-negative when the box is taller than 77% of minHeight.
            topH = minHeight * 0.18f;
            btmH = minHeight * 0.05f;
            float minEH = Math.abs((minHeight - realHeight - topH - btmH) / 2);
            blockW = (topH + btmH) / 2;
            charMask.set(minX - blockW, minY - minEH - topH, maxX + blockW, maxY + minEH + btmH);
            extendRectF.set(blockW, topH + minEH, blockW, btmH + minEH);
        } else if (maxX - minX > minWidth && maxY - minY < minHeight) {//比书写宽但比每行要低时，但宽上没考虑往后给空
            // Same padding as the previous branch, for boxes wider than lineHeight.
            topH = minHeight * 0.18f;
            btmH = minHeight * 0.05f;
            float minEH = Math.abs((minHeight - realHeight - topH - btmH) / 2);
            blockW = (topH + btmH) / 2;
            charMask.set(minX - blockW, minY - minEH - topH, maxX + blockW, maxY + minEH + btmH);
            extendRectF.set(blockW, topH + minEH, blockW, btmH + minEH);
        } else if (maxX - minX < minWidth && maxY - minY > minHeight) {//长而高
            // Narrow, tall box: horizontal padding of half the height-width difference makes the
            // mask as wide as the box is tall.
            float minEW = (realHeight - realWidth) / 2;
            charMask.set(minX - minEW, minY - topH, maxX + minEW, maxY + btmH);
            extendRectF.set(minEW, topH, minEW, btmH);
        } else {
            // Remaining boxes keep their aspect ratio: blockW widens the box by the same 23% added
            // to its height, e.g. width 400 gets 46 on each side.
            charMask.set(minX - blockW, minY - topH, maxX + blockW, maxY + btmH);
            extendRectF.set(blockW, topH, blockW, btmH);
        }
    }

    private class WriteFinishRunnalbe implements Runnable {
        @Override
        public void run() {
            finishMethod();
        }
    }

    private void finishMethod() {
        // A mask with no area is not sent, but the gesture is still replaced below.
        if (!charMask.isEmpty()) {
            List<RectF> masks = new ArrayList<>();
            masks.add(charMask);
            MyGesture myGes = new MyGesture();
            // The gesture holds every stroke of the group, and the mask list has exactly one
            // entry.
            myGes.setGes(getGesture());
            myGes.setMask(masks);
            sendGesture(myGes);
        }
        maxY = maxX = minY = minX = 0f;
        setGesture(new Gesture());
        // The new path begins at the latest stroke's start point, so a stroke that triggered the
        // finish carries into the next group.
        getGesturePath().moveTo(gesCurX, gesCurY);

    }

}
