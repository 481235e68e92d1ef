/*
 * Lays out IWord items as wrapping, ruled rows on a SurfaceHolder canvas and maps touches back to
 * word indexes. Callers set the word range and cursor with updateDrawBoundary, then run it. Each
 * run repaints the background and ruled lines, lays words left to right and records each row's
 * first word and origin in rowProperty. scanCursorPos reads that same rowProperty, so hit tests
 * follow the most recently drawn layout.
 */
package org.peltevia.handwrite.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.AppConstants;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.RichWordType;

public class DrawTaskRunnable implements Runnable {
	private static final String TAG = DrawTaskRunnable.class.getSimpleName();

	private static final int bgColor = AppConstants.lightGrayColor;

	private List<IWord> words;
	private Drawable cursorDrawable;

	private SurfaceHolder holder;
	private int viewWidth, viewHeight, lineHeight;

	private Matrix matrix = new Matrix();
	private Paint linePaint = new Paint();
	private List<RowProperty> rowProperty = new ArrayList<RowProperty>();
	private PointF pos = new PointF();
	float[] linePTS;

	/**
	 * Words from drawStart up to, but not including, drawEnd are drawn; curPosition may equal
	 * drawEnd to put the cursor after the last word.
	 */
	private int drawStart, drawEnd, curPosition;

	public DrawTaskRunnable(List<IWord> words, SurfaceHolder holder, int lineHeight, float linePaintWidth) {
		this(words, holder,  0, 0, lineHeight, linePaintWidth);
	}

	public DrawTaskRunnable(List<IWord> words, SurfaceHolder holder,int viewWidth, int viewHeight, int lineHeight, float linePaintWidth) {
		super();
		this.words = words;
		this.holder = holder;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.lineHeight = lineHeight;

		linePaint.reset();
		linePaint.setAntiAlias(true);
		linePaint.setColor(AppConstants.grayColor);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(linePaintWidth);
		reCalRule();
	}

	@Override
	public void run() {
		// A null canvas means the surface isn't available and the frame is skipped; exceptions
		// from drawing words are dropped, but the canvas is still posted.
		Canvas c = holder.lockCanvas();
		if (c != null) {
			c.drawColor(bgColor);
			c.drawLines(linePTS, linePaint);
			try {
				drawWords(c);
			} catch (Exception e) {

			}
			holder.unlockCanvasAndPost(c);
		}

	}
	
	/**
	 * Returns the shared pos, so callers must read its values before the next call; without a
	 * drawable the point comes back unchanged.
	 */
	private PointF drawCursor(Canvas c,float xPos,float yPos){
		pos.set(xPos, yPos);
		if (cursorDrawable == null)
			return pos;
		matrix.reset();
		matrix.postTranslate(xPos, yPos);
		c.setMatrix(matrix);
		cursorDrawable.draw(c);
		return pos;
	}
	private void drawWords(Canvas c) {
		float xPos = 0, yPos = AnotherWriter.fiveDp;
		// A break at the first visible index is skipped by advancing drawStart itself, so the top
		// row doesn't open empty.
		if (drawStart > 0 && drawStart < words.size() && words.get(drawStart).getType() == RichWordType.BREAKLINE)
			++drawStart;
		rowProperty.clear();
		rowProperty.add(new RowProperty(drawStart, new PointF(xPos, yPos)));
		// The inclusive bound lets the cursor be drawn after the last word; the word at drawEnd
		// itself is never drawn.
		for (int i = drawStart;i <= drawEnd;++i) {
			if (curPosition==i) {
				PointF pf =drawCursor(c, xPos, yPos);
				xPos = pf.x;
				yPos = pf.y;
			}
			if (i == drawEnd)
				break;
			if (i >= words.size() || i < 0)
				continue;
			IWord w = words.get(i);
			if (RichWordType.BREAKLINE == w.getType() || w.getDrawWidth() + xPos > viewWidth) {
				xPos = 0;
				yPos += lineHeight;
				// Layout stops once a new row's bottom would pass viewHeight.
				if (yPos + lineHeight  > viewHeight) {
					break;
				}
				// A break ends its row; a wrapped word opens the new one.
				rowProperty.add(new RowProperty(RichWordType.BREAKLINE == w.getType() ? i + 1 : i, new PointF(xPos, yPos)));
			}
			matrix.reset();
			// Bottom-aligns words: with lineHeight 60, a word 40 high is drawn 20 below the row
			// top.
			matrix.postTranslate(xPos, yPos + lineHeight - w.getDrawHeight());
			c.setMatrix(matrix);
			w.draw(c);
			xPos += w.getDrawWidth();
		}
	}

	public void updateViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public void updateViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
		reCalRule();
	}

	public void setCursorDrawable(Drawable cursorDrawable) {
		this.cursorDrawable = cursorDrawable;
	}

	public void updateDrawBoundary(int drawStart, int drawEnd, int curPosition) {
		this.drawStart = drawStart;
		this.drawEnd = drawEnd;
		this.curPosition = curPosition;
	}

	/**
	 * Walks the touched row's words, summing widths from its start x, and returns the word whose
	 * span holds x or the row's break; otherwise returns drawEnd.
	 */
	public int scanCursorPos(MotionEvent e) {
		int size = rowProperty.size();
		float x = e.getX();
		float y = e.getY();
			for (int i = 0;i < size;++i) {
				RowProperty row = rowProperty.get(i);
				PointF pf = row.getStartPoint();
				if (y >= pf.y
						&& y < pf.y + lineHeight) {
					int endIndex, wordIndex = row.getWordStart();
					if (i + 1 >= size)
						endIndex = drawEnd;
					else {
						RowProperty nextRow = rowProperty.get(i + 1);
						endIndex = nextRow.getWordStart();
						
					}
					float wordX = pf.x;
					for (;wordIndex < endIndex;++wordIndex) {
						IWord word = words.get(wordIndex);
						int width = word.getDrawWidth();
						if (x >= wordX && x < width + wordX) {
							return wordIndex;
						} else if (word.getType() == RichWordType.BREAKLINE)
							return wordIndex;
						else
							wordX += width;
					}
				}

			}
		return drawEnd;
	}

	// 重新计算直线位置
	private void reCalRule() {
		// With viewHeight 250 and lineHeight 60, 250/60 gives 4 lines at y 60, 120, 180 and 240; a
		// lineHeight of 0 throws ArithmeticException.
		linePTS = new float[(int)Math.floor(viewHeight / lineHeight)*4];
		float height = lineHeight;
		for (int i = 0;i < linePTS.length;i+=4) {
			linePTS[i + 0] = 0;
			linePTS[i + 1] = height;
			linePTS[i + 2] = viewWidth;
			linePTS[i + 3] = height;
			height += lineHeight;
		}

	}

}
