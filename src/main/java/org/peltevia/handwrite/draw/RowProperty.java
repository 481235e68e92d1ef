/*
 * Records where one laid-out row begins: the index of its first word and the top-left point it was
 * drawn from.
 */
package org.peltevia.handwrite.draw;

import android.graphics.PointF;

public class RowProperty {
	public RowProperty(int wordStart, PointF startPoint) {
		super();
		this.wordStart = wordStart;
		this.startPoint = startPoint;
	}

	private int wordStart;
	private PointF startPoint;

	public int getWordStart() {
		return wordStart;
	}

	public void setWordStart(int wordStart) {
		this.wordStart = wordStart;
	}

	public PointF getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(PointF startPoint) {
		this.startPoint = startPoint;
	}
}
