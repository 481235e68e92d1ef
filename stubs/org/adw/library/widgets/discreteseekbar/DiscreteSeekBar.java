/*
 * Stand-in for a discrete seek bar widget that no registry serves: own small replacement written
 * from its callers. A track with a thumb for an int value in min..max; while dragged it shows the
 * value above the thumb. The listener hears every change (fromUser tells a drag from setProgress)
 * and the start and end of a drag.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class DiscreteSeekBar extends View {

	public interface OnProgressChangeListener {
		void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

		void onStartTrackingTouch(DiscreteSeekBar seekBar);

		void onStopTrackingTouch(DiscreteSeekBar seekBar);
	}

	private int min = 0;
	private int max = 100;
	private int value = 0;
	private boolean dragging;
	private OnProgressChangeListener listener;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	public DiscreteSeekBar(Context context) {
		this(context, null);
	}

	public DiscreteSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		trackPaint.setColor(Color.GRAY);
		trackPaint.setStrokeWidth(2 * dp);
		thumbPaint.setColor(Color.DKGRAY);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(14 * dp);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	public void setMin(int min) {
		this.min = min;
		setValue(value, false);
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		setValue(value, false);
		invalidate();
	}

	public void setProgress(int progress) {
		setValue(progress, false);
	}

	public int getProgress() {
		return value;
	}

	/** Clamps to min..max; a changed value is drawn and told to the listener. */
	private void setValue(int newValue, boolean fromUser) {
		newValue = Math.max(min, Math.min(newValue, Math.max(min, max)));
		if (newValue != value) {
			value = newValue;
			if (listener != null) {
				listener.onProgressChanged(this, value, fromUser);
			}
			invalidate();
		}
	}

	private float trackStart() {
		return getPaddingLeft() + 12 * dp;
	}

	private float trackEnd() {
		return getWidth() - getPaddingRight() - 12 * dp;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize((int) (48 * dp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() - getPaddingBottom() - 16 * dp;
		float start = trackStart();
		float end = trackEnd();
		canvas.drawLine(start, y, end, y, trackPaint);
		float x = max > min ? start + (end - start) * (value - min) / (max - min) : start;
		canvas.drawCircle(x, y, (dragging ? 8 : 6) * dp, thumbPaint);
		if (dragging) {
			canvas.drawText(String.valueOf(value), x, y - 14 * dp, textPaint);
		}
	}

	/** A press starts a drag: the value follows the finger along the track until it lifts. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			valueAt(event.getX());
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			valueAt(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
			valueAt(event.getX());
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void valueAt(float x) {
		float length = trackEnd() - trackStart();
		float fraction = length > 0 ? (x - trackStart()) / length : 0;
		fraction = Math.max(0, Math.min(1, fraction));
		setValue(min + Math.round(fraction * (max - min)), true);
	}
}
