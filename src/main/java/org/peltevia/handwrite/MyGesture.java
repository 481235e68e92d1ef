/*
 * Pairs an Android Gesture with a list of RectF mask rectangles through plain getters and setters
 * that store and return whatever they are given.
 */
package org.peltevia.handwrite;

import android.gesture.Gesture;
import android.graphics.RectF;

import java.util.List;

public class MyGesture {
	private Gesture ges;
	private List<RectF> mask;
	public Gesture getGes() {
		return ges;
	}
	public void setGes(Gesture ges) {
		this.ges = ges;
	}
	public List<RectF> getMask() {
		return mask;
	}
	public void setMask(List<RectF> mask) {
		this.mask = mask;
	}
	
}
