/*
 * Stand-in for the view of an OpenGL page-curl library, which no registry serves; the renderer is
 * not rebuilt. A plain View that asks its PageProvider for the current page at the view's size and
 * draws it flat; a horizontal swipe moves to the next or previous page. No curl animation, and
 * SHOW_TWO_PAGES is kept but drawn as one page. setBackgroundColor is View's own.
 */
package curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	/** Fills pages on request: the page at index, rendered for width × height. */
	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	private PageProvider pageProvider;
	private CurlPage page;
	private int currentIndex;
	private int viewMode = SHOW_ONE_PAGE;
	private boolean allowLastPageCurl = true;
	private float downX;
	private final int swipeSlop;

	public CurlView(Context context) {
		this(context, null);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipeSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/** With false the last page stays; with true it may be turned away to an empty page. */
	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	/** A new provider starts again at its first page. */
	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		this.currentIndex = 0;
		updatePage();
	}

	/** The index is kept within the provider's pages (or one past them when the last may curl). */
	public void setCurrentIndex(int index) {
		int last = pageProvider == null ? 0 : pageProvider.getPageCount() - (allowLastPageCurl ? 0 : 1);
		currentIndex = Math.max(0, Math.min(index, last));
		updatePage();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePage();
	}

	/** Asks the provider for the current page at the view's size, dropping the page shown before. */
	private void updatePage() {
		if (page != null) {
			page.recycle();
			page = null;
		}
		if (pageProvider != null && getWidth() > 0 && getHeight() > 0
				&& currentIndex < pageProvider.getPageCount()) {
			page = new CurlPage();
			pageProvider.updatePage(page, getWidth(), getHeight(), currentIndex);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = page == null ? null : page.getTexture(CurlPage.SIDE_FRONT);
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/** A swipe to the left shows the next page, to the right the previous one. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			if (dx < -swipeSlop) {
				setCurrentIndex(currentIndex + 1);
			} else if (dx > swipeSlop) {
				setCurrentIndex(currentIndex - 1);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
