package org.peltevia.handwrite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame the user can drag away to the right. A drag starts only from the left edge, so the
 * children keep every other touch (the writing pad included). Released past a third of the width,
 * the listener's onDragExit() is called; released earlier, the frame slides back.
 */
public class DragFrameLayout extends FrameLayout {

    private DragExitListener dragExitListener;

    private float edgeSize;
    private int touchSlop;
    private float downX, downY;
    private boolean fromEdge;
    private boolean dragging;

    public DragFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        edgeSize = 24 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragExitListner(DragExitListener listener) {
        this.dragExitListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (fromEdge && !dragging) {
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    // Only a rightward move that is mostly horizontal becomes a drag.
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fromEdge = false;
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event.
                startTracking(ev);
                return fromEdge;
            case MotionEvent.ACTION_MOVE:
                if (!fromEdge) {
                    return false;
                }
                float dx = ev.getRawX() - downX;
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    setTranslationX(Math.max(0, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                fromEdge = false;
                dragging = false;
                if (wasDragging) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && getTranslationX() > getWidth() / 3f
                            && dragExitListener != null) {
                        dragExitListener.onDragExit();
                    } else {
                        animate().translationX(0).setDuration(150).start();
                    }
                }
                return wasDragging;
        }
        return super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        // Raw coordinates, because the frame itself moves while it is dragged.
        downX = ev.getRawX();
        downY = ev.getRawY();
        fromEdge = ev.getX() <= edgeSize;
        dragging = false;
    }

    public interface DragExitListener {
        void onDragExit();
    }
}
