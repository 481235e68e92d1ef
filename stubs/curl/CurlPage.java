/*
 * Stand-in for the page of an OpenGL page-curl library, which no registry serves. Not the library:
 * it only keeps the bitmap(s) that a CurlView.PageProvider hands over, for the plain CurlView
 * stand-in beside it to draw.
 */
package curl;

import android.graphics.Bitmap;

public class CurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	private Bitmap front;
	private Bitmap back;

	/** Keeps the bitmap for the front, the back or both sides (side is a SIDE_* flag set). */
	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			front = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			back = texture;
		}
	}

	public Bitmap getTexture(int side) {
		return side == SIDE_BACK ? back : front;
	}

	/** Frees the page's bitmaps once the view no longer shows it. */
	void recycle() {
		if (front != null && !front.isRecycled()) {
			front.recycle();
		}
		if (back != null && !back.isRecycled()) {
			back.recycle();
		}
		front = null;
		back = null;
	}
}
