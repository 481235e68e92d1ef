/*
 * Groups handwriting by grid cell: the cells each stroke touches are recorded in first-touch
 * order. After pen-up, a snapshot of the gesture and those cell indexes is queued and sent to the
 * renderer once writeFinishTime passes without a new pen-down. A pen-down in an already written
 * cell, other than the cell where the last stroke ended, sends the current word at once and starts
 * a new one. The touch hooks and SendTask share the queue, the live gesture and the cell order.
 * Grid and rule lines are drawn on top of the strokes.
 */
package org.peltevia.handwrite.view2;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.StrokeState;
import org.peltevia.handwrite.render.BaseRenderer;

/**
 * 按格子记录书写顺序，抬笔超时或回到已写过的格子时把笔迹提交给渲染线程
 */
public abstract class MaskedHandwriteView extends HandwriteView {

    private static final String TAG = MaskedHandwriteView.class.getSimpleName();
    protected int patchLines;
    protected float touchX;
    protected float touchY;
    protected boolean multiLinesEnabled = false;
    /**
     * Empty until a subclass lays out the grid, so findCell returns -1 and every touch falls
     * outside any cell.
     */
    protected RectF[] cells = new RectF[0];
    /**
     * Indexes of the cells touched by the current word, each once, in first-touch order; it may
     * hold -1 for touches outside every cell.
     */
    protected List<Integer> writtenOrder = new ArrayList<>();
    protected int currentCell = -1;
    /**
     * Created with the default constructor, so it posts to the looper of the thread that builds
     * the view.
     */
    private Handler handler = new Handler();
    private Runnable sendTask = new SendTask();
    /**
     * Cell where the last stroke was lifted; a pen-down there continues the word even though the
     * cell is already written.
     */
    protected int previousCell = -1;
    /**
     * Snapshots waiting to be sent, oldest first: SendTask polls from the head, and a new pen-down
     * removes from the tail.
     */
    private ArrayDeque<PendingGesture> pendingGestures = new ArrayDeque<>();

    public MaskedHandwriteView(Context context, Class<? extends BaseRenderer> clz) {
        super(context, clz);
    }

    private boolean enqueue(Gesture gesture, List<Integer> cellIndexes) {
        PendingGesture item = new PendingGesture();
        item.gesture = gesture;
        item.cellIndexes = cellIndexes;
        return pendingGestures.add(item);
    }

    private void clearField() {
        // Clears the live gesture and the cell order, but leaves previousCell and the pending
        // queue as they are.
        writtenOrder.clear();
        setGesture(new Gesture());
        currentCell = -1;
        invalidate();
    }

    private int findCell(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int cellIndex = -1;
        for (int i = 0; i < cells.length; i++) {
            // RectF.contains is half-open, so a point on a shared edge belongs to the right or
            // lower cell, and a point on the far right or bottom edge matches none.
            if (cells[i].contains(x, y)) {
                cellIndex = i;
                break;
            }
        }
        return cellIndex;
    }

    /**
     * Cancelling leaves the gesture, the cell order and the pending queue as they were.
     */
    @Override
    protected final void reset() {
    }

    @Override
    protected final void addMovePoint(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // A new stroke within writeFinishTime of the last pen-up drops that pen-up's snapshot and
        // its timer; the live gesture still holds those strokes, so they are sent together with
        // this one later.
        pendingGestures.pollLast();
        handler.removeCallbacks(sendTask);
        currentCell = findCell(event);
        // Example: strokes in cells 0 then 1 leave writtenOrder [0, 1] and previousCell 1; a
        // pen-down in cell 0 sends the word for [0, 1] and starts a new one, while a pen-down in
        // cell 1 continues the word.
        if (writtenOrder.contains(currentCell)
                && previousCell != currentCell) {
            // The clone and the list copy keep the snapshot intact when clearField resets the
            // live state.
            enqueue((Gesture) getGesture().clone(), new ArrayList<>(writtenOrder));
            // Runs synchronously, so the snapshot is sent before clearField resets the field.
            sendTask.run();
            clearField();
            // clearField set currentCell to -1, so the cell is looked up again to become the new
            // word's first entry.
            currentCell = findCell(event);
            previousCell = currentCell;
        }

        if (!writtenOrder.contains(currentCell)) {
            writtenOrder.add(currentCell);
        }
    }

    @Override
    protected final void onMove(MotionEvent event) {
        currentCell = findCell(event);
        if (!writtenOrder.contains(currentCell)) {
            writtenOrder.add(currentCell);
        }
        Log.i(TAG, "writenOrder:" + writtenOrder.toString());
    }

    @Override
    protected final void onUp(MotionEvent event) {
        previousCell = findCell(event);
        enqueue((Gesture) getGesture().clone(), new ArrayList<>(writtenOrder));
        // SendTask runs after writeFinishTime milliseconds, 500 by default, unless the next
        // pen-down removes it first.
        handler.postDelayed(sendTask, writeFinishTime);
    }

    @Override
    public void draw(Canvas canvas) {
        // The lines are drawn after super.draw, so they lie on top of the strokes.
        super.draw(canvas);
        if (!isInEditMode()) {
            if (gridLines != null) {
                canvas.drawLines(gridLines, strokePaint);
            }

            if (ruleLines != null) {
                canvas.drawLines(ruleLines, rulePaint);
            }
        }
    }

    private final class SendTask implements Runnable {
        private SendTask() {

        }

        /**
         * Sends the oldest snapshot. Indexes out of range, including -1, are skipped. If none
         * remain, the word is dropped and the cache is reset as after a send.
         */
        @Override
        public final void run() {
            PendingGesture pendingGes = pendingGestures.poll();
            if(pendingGes != null) {
                Log.d(TAG, "prepare to send ges word!");
                Gesture gesture = pendingGes.gesture;
                List<Integer> cellIndices = pendingGes.cellIndexes;
                // A snapshot without strokes sends nothing but still clears the field.
                if (gesture.getStrokesCount() > 0) {
                    List<RectF> rectFList = new ArrayList<>();

                    for (int index : cellIndices) {
                        if (index < 0 || index >= MaskedHandwriteView.this.cells.length)
                            continue;

                        rectFList.add(MaskedHandwriteView.this.cells[index]);
                    }

                    if (rectFList.size() == 0) {
                        Log.d(TAG, "this is an empty mask, we ignore it!");
                        clearField();
                        return;
                    }

                    StrokeState state = new StrokeState();
                    state.gesture = (Gesture) gesture.clone();
                    state.rects = rectFList;
                    state.setMultiLines(MaskedHandwriteView.this.multiLinesEnabled);
                    state.setPatchLines(MaskedHandwriteView.this.patchLines);
                    state.setScale(MaskedHandwriteView.this.fontScale);
                    state.setStrokeSize(MaskedHandwriteView.this.fontStrokeSize);
                    // Message code 101 carries the StrokeState to the renderer's handler; the
                    // gesture was cloned again above, so the queued snapshot and the sent state
                    // are separate objects.
                    Message message = MaskedHandwriteView.this.engine.getHandler().obtainMessage(101, state);
                    message.sendToTarget();
                }
                // On the timer path no pen-down has come since the snapshot was taken, so the live
                // gesture holds the same strokes and is cleared as well.
                clearField();
            }
        }
    }

    private final class PendingGesture {
        Gesture gesture;
        List<Integer> cellIndexes;
    }
}
