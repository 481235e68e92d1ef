/*
 * Redraws the browser from its current pagedItems; LoadCallback posts it to curlView so it runs on
 * the UI thread.
 */
package org.peltevia.browser;

final class LoadRunnable implements Runnable {
	final LoadCallback loadCallback;
	LoadRunnable(LoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	@Override
	public final void run() {
		this.loadCallback.browser.showPages(loadCallback.browser.pagedItems);
	}
}
