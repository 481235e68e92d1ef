/*
 * A ruled notepad editor: horizontal grey lines sit under each text row, and a custom cursor
 * drawable is installed when the view is built. Every constructor runs init, onSizeChanged caches
 * the row height, row count, width and first baseline, and onDraw reads those cached values. So
 * the lines only appear after the first size pass.
 */
package org.peltevia.handwrite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.peltevia.R;

public class EditorEditText extends EditText {

  private int          lineHeight;
  private int          count;
  private Paint        linePaint = new Paint();
  private float[]      pts        = new float[4];
  private final Paint  cursorPaint= new Paint();
  private int          viewWidth;
  private int          baseLine;
  /**
   * Stored by init but not read anywhere in this class.
   */
  private Context      ctx;

  public EditorEditText(Context context) {
    super(context);
    init(context);
  }

  public EditorEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public EditorEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Init settings
   * 
   * @param context
   *          the context
   */
  private void init(Context context) {
    ctx = context;

    cursorPaint.setColor(Color.BLACK);
    cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    linePaint.setColor(Color.GRAY);
    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    // Set custom cursor
    try {
      // Reflection sets TextView's private mCursorDrawableRes field to the color_cursor drawable.
      // If the field lookup or the set fails, the exception is printed and init carries on.
      Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
      f.setAccessible(true);
      f.set(this, R.drawable.color_cursor);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // These values are measured once per size change; onDraw reads them from the fields rather
    // than measuring again. For example, h 600 with lineHeight 50 gives count 12.
    super.onSizeChanged(w, h, oldw, oldh);
    // Get current line height

    lineHeight = getLineHeight();
    // Get the # rows
    count = h / lineHeight;

    viewWidth = getWidth();
    baseLine=getBaseline();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Rules start on the first text baseline so text sits on them, then step down one line height
    // per row.
    float calHeight = baseLine;

    // Raising count to the text's line count keeps the rules going under text that runs past the
    // visible height. Because the raised value is stored back, count never shrinks again until the
    // next size change.
    count=Math.max(count,getLineCount());
    // Draw lines
    for (int i = 0; i < count; i++) {
      pts[0] = 0;
      pts[1] = calHeight;
      pts[2] = viewWidth;
      pts[3] = calHeight;

      canvas.drawLines(pts, linePaint);

      calHeight += lineHeight;
    }

    // The rules are drawn before the text, so the text paints over them.
    super.onDraw(canvas);

  }

}
