/*
 * Base view for handwriting input: it sets up the paints, creates the renderer from the class
 * passed in, and registers an inner touch listener with the parent gesture view. The listener
 * turns touch events into calls on the abstract hooks addMovePoint, onMove, onUp and reset, which
 * subclasses implement. A short single stroke is instead treated as a tap and handed to the
 * optional gesture listener. The renderer is started when the view is attached and its looper is
 * quit on detach. Most setters forward font, speed, quality, colour and callback settings straight
 * to the renderer.
 */
package org.peltevia.handwrite.view2;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.render.BaseRenderer;
import org.peltevia.handwrite.render.RenderThread;
import org.peltevia.utils.HardwareUtils;

/**
 * 这里提供了一些通用功能并统一了与该view直接交互的方法
 */
public abstract class HandwriteView extends GestureView {
    /**
     * Read once when the class is initialised, so it takes AnotherWriter.oneDp as it is at that
     * moment; it sets the width of strokePaint, which subclasses also use for grid lines.
     */
    protected static float strokeWidth = AnotherWriter.oneDp * 1.2F;
    /**
     * Total gesture length below which a single stroke counts as a tap; with oneDp at 3 pixels
     * this is 24 pixels.
     */
    static float tapLength = 8.0F * AnotherWriter.oneDp;
    public BaseRenderer engine;
    protected float fontScale = 1.0F;
    protected int fontStrokeSize = -1;
    protected float[] gridLines;
    protected PathEffect dashEffect;
    protected Paint rulePaint;
    protected float[] ruleLines;
    protected Paint strokePaint;
    /**
     * Delay in milliseconds that subclasses wait between pen-up and sending the strokes to the
     * renderer.
     */
    protected int writeFinishTime = 500;
    /**
     * Optional; while it is null no stroke is treated as a tap, and every finished stroke goes to
     * onUp.
     */
    GestureDetector.SimpleOnGestureListener gestureListener;
    private TouchListener touchListener;

    public HandwriteView(Context context, Class<? extends BaseRenderer> clz) {
        super(context);
        // In the layout editor nothing below runs, so engine and the paints stay null; the null
        // checks in the attach and detach callbacks rely on this.
        if (!isInEditMode()) {

            final boolean skipLayerType = HardwareUtils.skipLayerTypeSetup();

            if (!skipLayerType) {
                // When isSupported returns true the software layer is set directly; otherwise,
                // from FROYO on, the same call is made through reflection, so a
                // NoSuchMethodException or any other failure is caught and printed instead of
                // ending construction.
                if (HardwareUtils.isSupported()) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    final boolean isAccSupp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
                    if (isAccSupp) {
                        try {
                            final Method m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
                            m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            setFadeOffset(600000L);
            setGesture(new Gesture());
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dashEffect = new DashPathEffect(new float[]{3.0F, 3.0F}, 1.0F);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(Color.RED);
            rulePaint.setColor(Color.BLACK);
            rulePaint.setPathEffect(dashEffect);
            engine = createEngine(clz);
            touchListener = new TouchListener();
            // Registering the listener is what routes the parent's touch callbacks into the
            // abstract hooks below.
            listeners.add(touchListener);
        }
    }

    //将render模块的实现实例化
    private static BaseRenderer createEngine(Class<? extends BaseRenderer> renderer) {
        // The renderer class needs an accessible no-arg constructor. Otherwise the view fails here
        // with the cause, as AWriter does for its parser.
        BaseRenderer engine = null;
        try {
            engine = renderer.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
        return engine;
    }

    /**
     * Called when the parent reports a cancelled touch.
     */
    protected abstract void reset();

    /**
     * Called on pen-down, after the soft keyboard has been hidden.
     */
    protected abstract void addMovePoint(MotionEvent motionEvent);

    protected abstract void onMove(MotionEvent motionEvent);

    /**
     * Called when a stroke ends and was not taken as a tap.
     */
    protected abstract void onUp(MotionEvent motionEvent);

    public Paint.FontMetricsInt getFmi() {
        return engine.fontMetrics;
    }

    public float getFontScale() {
        return fontScale;
    }

    public int getFontStrokeSize() {
        return fontStrokeSize;
    }

    public RectF getReqBitmapSize() {
        return engine.getBounds();
    }

    public int getWriteFinishTime() {
        return writeFinishTime;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // engine is null only for a view created in edit mode.
        if (engine != null) {
            engine.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (engine != null) {
            engine.quitLooper();
        }
    }

    public void setFmi(Paint.FontMetricsInt fontMetricsInt) {
        engine.fontMetrics = fontMetricsInt;
    }

    public void setFontScale(float scale) {
        fontScale = scale;
    }

    public void setFontStrokeSize(int size) {
        fontStrokeSize = size;
    }

    public void setOnParseFinishListener(RenderThread.ResultCallback listener) {
        engine.callback = listener;
    }

    public void setParseLevel(RenderThread.RenderSpeed level) {
        engine.setSpeed(level);
    }

    /**
     * Coordinates in Canvas.drawLines form, four floats per line; they replace any earlier set,
     * and PatchWriteView overwrites them whenever it rebuilds its grid.
     */
    public void setRuleCoords(float[] coords) {
        ruleLines = coords;
        invalidate();
    }

    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setSpanStrType(int quality){
        engine.setQuality(quality);
    }

    public void setStrokeColor(String strokeColor) {
        engine.setColor(strokeColor);
    }

    public void setWriteFinishTime(int writeFinishTime) {
        this.writeFinishTime = writeFinishTime;
    }

    private final class TouchListener implements GestureView.GestureListener {
        private TouchListener() {
        }

        @Override
        public final void onCancel() {
            reset();
        }

        @Override
        public final void onDown(MotionEvent event) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
            // The soft keyboard is hidden on every pen-down, before the first point is recorded.
            addMovePoint(event);
        }

        @Override
        public final void onStrokeFinished(GestureView sender, MotionEvent motionEvent) {
            HandwriteView self = HandwriteView.this;
            Gesture gesture = sender.getGesture();

            // 只有一笔且很短时视为单击
            boolean isTap = false;
            // Tap detection needs both a listener and a gesture: one stroke of total length 5 dp
            // is a tap against the 8 dp limit, while one stroke of 10 dp, or any two strokes, go
            // to onUp.
            if (self.gestureListener != null && gesture != null) {
                if (gesture.getStrokesCount() == 1 && gesture.getLength() < HandwriteView.tapLength) {
                    isTap = true;
                }
            }

            if (isTap) {
                self.gestureListener.onSingleTapConfirmed(motionEvent);
                // onUp is skipped for the tap, so its stroke is never queued; cancelStroke is then
                // asked to drop it from the view.
                self.cancelStroke();
            } else {
                onUp(motionEvent);
            }
        }

        @Override
        public final void onMove(MotionEvent event) {
            HandwriteView.this.onMove(event);
        }
    }
}
