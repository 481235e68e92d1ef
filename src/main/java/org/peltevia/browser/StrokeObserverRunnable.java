/*
 * Redraws the browser's pages from pagedItems; StrokeObserver posts it to curlView after copying
 * in new strokes.
 */
package org.peltevia.browser;

final class StrokeObserverRunnable implements Runnable {
	final StrokeObserver observer;
	StrokeObserverRunnable(StrokeObserver observer) {
		this.observer = observer;
	}

	@Override
	public final void run() {
		this.observer.loadCallback.browser.showPages(observer.loadCallback.browser.pagedItems);
	}
}
