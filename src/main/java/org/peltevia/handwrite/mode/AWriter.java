/*
 * Base handwriting overlay that configures GestureOverlayView for multi-stroke writing. It builds
 * the line, rule and gesture paints. It creates and starts an AGestureParseTask of the class given
 * in the constructor or in the XML parser attribute. Configuration setters and sendGesture are
 * forwarded to that task. Overlay callbacks arrive through the inner MyGestureListener, which
 * hides the soft keyboard on start. It reports short single-stroke gestures as taps to the
 * SimpleOnGestureListener and passes everything else to the abstract hooks that subclasses
 * implement.
 */
package org.peltevia.handwrite.mode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.peltevia.R;
import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.handwrite.parser.GestureParseTask;
import org.peltevia.utils.HardwareUtils;

/**
 * abstract super class of the handwriting views, extends {@link
 * GestureOverlayView}
 */
public abstract class AWriter extends GestureOverlayView {

    /**
     * gesture 淡出时间为10分钟
     */
    protected static final long FADE_OFFSET_TIME = 600 * 1000;
    /**
     * Applied at the end of init; gesPaint's width is derived before this value is set.
     */
    protected static final float DEFAULT_GESTURE_STROKE_WIDTH = 8;

    /**
     * 默认判断一个字已输入完成所需要的时间
     */
    protected static final long DEFAULT_WRITE_FINISH_TIME = 500;
    /**
     * A single stroke shorter than this length counts as a tap.
     */
    private static final float CLICK_MAX_LENGTH = 15;
    protected PathEffect effect;

    /**
     * 页面线条勾绘
     */
    protected Paint linePaint;
    /**
     * 书写线条，如田字格，米字格等
     */
    protected Paint rulePaint;
    /**
     * 手势画笔
     */
    protected Paint gesPaint;
    /**
     * 页面线条坐标
     */
    protected float[] lineCoords;
    /**
     * 页面书写线条，如田字格，米字格等
     */
    protected float[] ruleCoords;
    private MyGestureListener gestureListener;
    private GestureDetector.SimpleOnGestureListener listener;
    private AGestureParseTask gestureParseTask;

    public AWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The parser class name comes from the parser attribute of CustomParser; GestureParseTask
        // when the attribute is absent.
        Class<? extends AGestureParseTask> parser = getParser(context, attrs);
        init(parser);
    }

    public AWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
        Class<? extends AGestureParseTask> parser = getParser(context, attrs);
        init(parser);
    }

    public AWriter(Context context,
                   Class<? extends AGestureParseTask> parser) {
        super(context);
        init(parser);
    }

    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        this.listener = listener;
    }

    /**
     * A parser class that cannot be loaded aborts construction with ExceptionInInitializerError.
     */
    private Class<? extends AGestureParseTask> getParser(Context context, AttributeSet attrs) {
        TypedArray customAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.CustomParser);
        String parser = customAttrs.getString(R.styleable.CustomParser_parser);
        customAttrs.recycle();
        Class<? extends AGestureParseTask> parseTask = GestureParseTask.class;
        if (parser != null) {
            try {
                parseTask = (Class<? extends AGestureParseTask>) Class.forName(parser);
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        return parseTask;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(Class<? extends AGestureParseTask> cls) {
        // In edit mode nothing below runs, so the paints, the parse task and the listener stay
        // null.
        if (isInEditMode()) {
            return;
        }
        // When HardwareUtils.isSupported() returns true, the view is moved to a software layer.
        if (HardwareUtils.isSupported()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        effect = new DashPathEffect(new float[]{3, 3}, 1);
        linePaint.setColor(Color.RED);
        rulePaint.setColor(Color.BLACK);
        rulePaint.setPathEffect(effect);

        gesPaint.setStyle(Paint.Style.STROKE);
        gesPaint.setStrokeJoin(Paint.Join.ROUND);
        gesPaint.setStrokeCap(Paint.Cap.ROUND);

        gesPaint.setDither(true);
        // Read before setGestureStrokeWidth below, so this uses the overlay's width at that moment
        // plus 3, not DEFAULT_GESTURE_STROKE_WIDTH.
        gesPaint.setStrokeWidth(getGestureStrokeWidth() + 3);
        gesPaint.setColor(Color.LTGRAY);

        setGestureColor(Color.BLACK);
        // Zero thresholds mean the overlay accepts every stroke, however short or straight.
        setGestureStrokeAngleThreshold(0.0f);
        setGestureStrokeLengthThreshold(0.0f);
        setGestureStrokeSquarenessTreshold(0);
        // Multiple strokes accumulate into one Gesture, which the subclasses treat as one word.
        setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        setGestureStrokeWidth(DEFAULT_GESTURE_STROKE_WIDTH);
        // The long fade offset keeps written strokes on screen instead of fading them out after
        // each gesture.
        setFadeOffset(FADE_OFFSET_TIME);
        setGesture(new Gesture());

        // The task is created and started once per view; every forwarding method below depends on
        // it.
        gestureParseTask = createProcessThread(cls);
        gestureParseTask.start();

        gestureListener = new MyGestureListener();
        addOnGestureListener(gestureListener);
    }

    /**
     * newInstance needs an accessible no-argument constructor; if either reflective failure
     * occurs, it is rethrown as ExceptionInInitializerError.
     */
    protected AGestureParseTask createProcessThread(Class<? extends AGestureParseTask> cls) {
        AGestureParseTask task = null;
        try {
            task = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
        return task;
    }

    /**
     * These setters pass straight to the parse task created in init.
     */
    public void setOnParseFinishListener(AParseTask.ParseFinishListener listener) {
        gestureParseTask.setOnParseFinishListener(listener);
    }

    public void setReqWordSize(float width, float height) {
        gestureParseTask.setReqWordSize(width, height);
    }


    public void setSpanStrType(AGestureParseTask.SpanStrType type) {
        gestureParseTask.setSpanStrType(type);
    }

    public void setParseLevel(AParseTask.Level level) {
        gestureParseTask.setParseLevel(level);
    }

    public void setStrokeColor(String color) {
        this.gestureParseTask.setStrokeColor(color);
    }

    public RectF getReqBitmapSize() {
        return this.gestureParseTask.getReqBitmapSize();
    }


    /**
     * 将MyGesture加入处理队列
     */
    public void sendGesture(MyGesture myGes) {
        // Subclasses call this with each finished word.
        gestureParseTask.parseAnObj(myGes);
    }

    public void finish() {
        gestureParseTask.finish();
    }

    public void setRuleCoords(float[] ruleCoords) {
        this.ruleCoords = ruleCoords;
        invalidate();
    }

    /**
     * Only checked when a SimpleOnGestureListener has been set; for example, a single dot-like
     * stroke of length 4 qualifies, while two strokes never do.
     */
    public boolean isClick(Gesture g) {
        return listener != null && g != null
                && g.getStrokesCount() == 1
                && g.getLength() < CLICK_MAX_LENGTH;
    }

    public Paint.FontMetricsInt getFmi() {
        return this.gestureParseTask.getFmi();
    }

    public void setFmi(Paint.FontMetricsInt fmi){
        this.gestureParseTask.setFmi(fmi);
    }

    protected abstract void onGestureStarted(GestureOverlayView overlay, MotionEvent event);


    protected abstract void onGesture(GestureOverlayView overlay, MotionEvent event);

    protected abstract void onGestureCancelled(GestureOverlayView overlay, MotionEvent event);

    protected abstract void onGestureEnded(GestureOverlayView overlay, MotionEvent event);

    private class MyGestureListener implements OnGestureListener {
        @Override
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            // The soft keyboard is hidden before any stroke is processed, so writing does not
            // share the screen with it.
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            AWriter.this.onGestureStarted(overlay, event);
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // A tap goes to onSingleTapConfirmed and is cancelled from the overlay, so the
            // subclass's onGestureEnded never sees it and no word snapshot is queued.
            if (isClick(overlay.getGesture())) {
                listener.onSingleTapConfirmed(event);
                AWriter.this.cancelGesture();
            } else {
                AWriter.this.onGestureEnded(overlay, event);
            }
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
            AWriter.this.onGestureCancelled(overlay, event);
        }

        @Override
        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            AWriter.this.onGesture(overlay, event);
        }

    }

}
