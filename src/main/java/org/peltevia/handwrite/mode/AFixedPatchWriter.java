/*
 * Splits handwriting into words by fixed regions and timing. While a gesture runs, the index of
 * each region it touches goes into writenOrder. When it ends, a clone of the gesture and a copy of
 * that order are queued, and writeFinish is scheduled after WRITE_FINISH_TIME. A new stroke within
 * that delay cancels the timer and drops the queued snapshot, so the word keeps growing. Returning
 * to a region already used, after ending elsewhere, sends the word at once. writeFinish turns the
 * oldest snapshot into a MyGesture masked by its regions, passes it to sendGesture, and then
 * resets the shared state through clearField.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;

public abstract class AFixedPatchWriter extends AWriter {
    private static final String TAG = AFixedPatchWriter.class.getSimpleName();

    /**
     * 书写时连续gesture 超过该时间 则视为另一个字
     */
    protected long WRITE_FINISH_TIME = DEFAULT_WRITE_FINISH_TIME;

    /**
     * gesture regions
     */
    protected RectF[] regions = new RectF[0];

    /**
     * 累计每次一个区域内多次书写的order
     */
    protected List<Integer> writenOrder = new ArrayList<>();

    /**
     * 当前正在书写的区域顺位
     */
    protected int currWritingArea = -1;

    /**
     * Created with the looper of the constructing thread, so writeFinish runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable writeFinish = new WriteFinishRunnalbe();


    /**
     * area where the previous gesture ended
     */
    protected int lastWritingArea = -1;


    /**
     * Snapshots waiting for writeFinish; new ones are added at the tail and the oldest is polled
     * from the head.
     */
    private ArrayDeque<MyGesWord> gesWord = new ArrayDeque<>();

    private class MyGesWord {
        private Gesture ges;
        private List<Integer> writenOrder;

        public Gesture getGes() {
            return ges;
        }

        public void setGes(Gesture ges) {
            this.ges = ges;
        }

        public List<Integer> getWritenOrder() {
            return writenOrder;
        }

        public void setWritenOrder(List<Integer> writenOrder) {
            this.writenOrder = writenOrder;
        }
    }

    public AFixedPatchWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AFixedPatchWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AFixedPatchWriter(Context context, Class<? extends AGestureParseTask> parser) {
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
        if (ges != null) {
            if (currWritingArea >= 0 && currWritingArea < regions.length) {
                canvas.clipRect(
                        regions[currWritingArea],
                        Region.Op.DIFFERENCE);
            }
            canvas.drawPath(ges.toPath(), gesPaint);
        }
    }


    /**
     * start point of the current gesture
     */
    protected float gesCurX, gesCurY;

    @Override
    protected void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        gesCurX = event.getX();
        gesCurY = event.getY();
        // The ended snapshot of this word is discarded here because the continuing gesture will be
        // queued again, with more strokes, when it ends.
        gesWord.pollLast();//删除最后一个word, 继续书写时重新加入

        handler.removeCallbacks(writeFinish);
        currWritingArea = getWritingArea(event);
        // A stroke starting in a region already in this word, other than the one the last stroke
        // ended in, closes the word. For example, with order [0,1], last area 1, and a start in
        // region 0, the word [0,1] is sent now and a new word begins in region 0.
        if (writenOrder.contains(currWritingArea) && lastWritingArea != currWritingArea) {
            addGesWord((Gesture) getGesture().clone(), new ArrayList<>(writenOrder));
            writeFinish.run();
            clearField();
            lastWritingArea = currWritingArea;
        }

        // Runs after any flush above, so the starting region becomes the first entry of the new
        // word.
        if (!writenOrder.contains(currWritingArea)) {
            writenOrder.add(currWritingArea);
        }

    }

    @Override
    protected void onGesture(GestureOverlayView overlay, MotionEvent event) {
        currWritingArea = getWritingArea(event);
        if (!writenOrder.contains(currWritingArea)) {
            writenOrder.add(currWritingArea);
        }
    }

    @Override
    protected void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    protected void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        // The area where the stroke ended, -1 if outside every region, feeds the new-word test in
        // the next onGestureStarted.
        lastWritingArea = getWritingArea(event);
        addGesWord((Gesture) getGesture().clone(), new ArrayList<>(writenOrder));
        // If no stroke starts within WRITE_FINISH_TIME (500 ms by default), the queued word is
        // sent.
        handler.postDelayed(writeFinish, WRITE_FINISH_TIME);
    }

    /**
     * a word written finish
     */
    private class WriteFinishRunnalbe implements Runnable {
        @Override
        public void run() {
            // Takes the oldest snapshot; a null result means the queue is empty and nothing
            // happens.
            MyGesWord mgw = gesWord.poll();
            if (mgw != null) {
                Gesture ges = mgw.getGes();
                List<Integer> writenOrder = mgw.getWritenOrder();
                if (ges.getStrokesCount() > 0) {
                    List<RectF> maskList = new ArrayList<>();
                    for (int i : writenOrder) {
                        // Out-of-range indices, including -1 for strokes outside every region,
                        // contribute no mask.
                        if (i >= 0 && i < regions.length) {
                            maskList.add(regions[i]);
                        }
                    }
                    // A word touching no region is discarded without being sent.
                    if (maskList.size() == 0) {
                        clearField();
                        return;
                    }
                    MyGesture myGes = new MyGesture();
                    myGes.setGes((Gesture) ges.clone());
                    myGes.setMask(maskList);
                    sendGesture(myGes);
                }
                clearField();
            }
        }
    }

    private boolean addGesWord(Gesture ges, List<Integer> writenOrder) {
        MyGesWord mgw = new MyGesWord();
        mgw.setGes(ges);
        mgw.setWritenOrder(writenOrder);
        return gesWord.add(mgw);
    }


    /**
     * @return 所在区域的下标，不在任何区域时返回-1
     */
    protected int getWritingArea(MotionEvent event) {
        // The first region containing the point wins when regions overlap; if none does, the
        // result stays -1.
        int area = -1;
        float x = event.getX();
        float y = event.getY();
        for (int i = 0; i < regions.length; i++) {
            if (regions[i].contains(x, y)) {
                area = i;
                break;
            }
        }
        return area;
    }

    private void clearField() {
        writenOrder.clear();
        setGesture(new Gesture());
        // The overlay's path restarts at the touch-down point saved in onGestureStarted.
        getGesturePath().moveTo(gesCurX, gesCurY);
        currWritingArea = -1;
        invalidate();
    }
}
